package telsavan.carrier;

import java.io.Serializable;
import java.util.Locale;

import telsavan.model.Carrier;

/**
 * One carrier map of the explore screens (an operator's overlay in a country), made from the
 * stored map list entry. The type is the network kind in lower case ("gsm", "cdma", "lte",
 * "wimax" or "wifi"). Sorted as the map list is: by country, then rank, then label.
 */
public class CarrierLocation implements Serializable, Comparable<CarrierLocation> {

	private static final long serialVersionUID = 1L;

	/** No carrier: nothing is selected and none matches. */
	public static final CarrierLocation NONE = new CarrierLocation(Carrier.UNKNOWN);

	/** The overlay id. */
	public final String id;
	public final String name;
	public final String technology;
	public final String countryCode;
	public final String type;
	final Carrier carrier;

	public CarrierLocation(Carrier carrier) {
		this.carrier = carrier;
		this.id = carrier.key;
		this.name = carrier.displayName;
		this.technology = carrier.technology;
		this.countryCode = carrier.countryCode;
		this.type = typeOf(carrier);
	}

	private static String typeOf(Carrier carrier) {
		String technology = carrier.technology == null ? "" : carrier.technology.toLowerCase(Locale.US);
		if ("WIFI".equals(carrier.networkType)) {
			return "wifi";
		} else if ("WIMAX".equals(carrier.networkType)) {
			return "wimax";
		} else if ("4G".equals(carrier.networkType)) {
			return "lte";
		} else if (technology.contains("cdma") || technology.contains("evdo") || technology.contains("1x")) {
			return "cdma";
		}
		return "gsm";
	}

	/** The map list entry this carrier map is made from. */
	public Carrier getCarrier() {
		return carrier;
	}

	public NetworkType getNetworkType() {
		return NetworkType.valueOf(type);
	}

	@Override
	public int compareTo(CarrierLocation other) {
		return carrier.compareCarriers(other.carrier);
	}

	@Override
	public String toString() {
		return name;
	}
}
