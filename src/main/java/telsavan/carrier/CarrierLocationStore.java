package telsavan.carrier;

import android.content.Context;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import telsavan.model.ApiRequest;
import telsavan.model.Carrier;

/**
 * The carrier maps of the explore screens, read from the stored map list: the carriers of a
 * country, the world parts and their countries, and the selected carrier. Close it when done.
 */
public class CarrierLocationStore {

	private final ApiRequest mapList;

	public CarrierLocationStore(Context context) {
		mapList = new ApiRequest((BrilevexApplication) context.getApplicationContext());
	}

	public static String getCountryName(String countryCode) {
		return ApiRequest.getCountryName(countryCode);
	}

	/** The selected carrier, else the first of the country the phone is in, else NONE. */
	public CarrierLocation getSelected() {
		Carrier carrier = mapList.getCurrentCarrier();
		return carrier == Carrier.UNKNOWN ? CarrierLocation.NONE : new CarrierLocation(carrier);
	}

	public CarrierLocation getCurrentLocation() {
		return getSelected();
	}

	/** Makes the carrier the selected one, and the application's current one. */
	public void setSelected(CarrierLocation location, BrilevexApplication app) {
		mapList.select(location.carrier, (ViewerApplication) app);
	}

	/** The carrier with this overlay id, or NONE. */
	public CarrierLocation find(String id) {
		Carrier carrier = mapList.getById(id);
		return carrier == Carrier.UNKNOWN ? CarrierLocation.NONE : new CarrierLocation(carrier);
	}

	/** The coverage maps of the country. */
	public List<CarrierLocation> getCarriers(String countryCode) {
		List<CarrierLocation> result = new ArrayList<CarrierLocation>();
		for (Carrier carrier : mapList.getCarriers(countryCode, false)) {
			result.add(new CarrierLocation(carrier));
		}
		return result;
	}

	public Collection<String> getCountryCodes() {
		return mapList.getCountryCodes();
	}

	/** The codes of the world parts that have carriers. */
	public Set<String> getCountries() {
		return new LinkedHashSet<String>(mapList.getRegions());
	}

	/** The codes of the countries of a world part. */
	public Set<String> getCountries(String region) {
		return new LinkedHashSet<String>(mapList.getCountries(region));
	}

	public void close() {
		mapList.close();
	}
}
