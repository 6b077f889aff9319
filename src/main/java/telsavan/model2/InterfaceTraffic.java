/*
 * Records received and transmitted byte counts for one named network interface, and serialize
 * flattens them into a backtick-separated record.
 */
package telsavan.model2;

import java.io.Serializable;

public class InterfaceTraffic implements Serializable {
	/**
	 * -1 means the count has not been filled in.
	 */
	public long rxBytes = -1;

	public long txBytes = -1;

	public String interfaceName;

	public InterfaceTraffic(String interfaceName) {
		super();
		this.interfaceName = interfaceName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TrafficValuesForInterface [interfce=");
		builder.append(interfaceName);
		builder.append(", rx_bytes=");
		builder.append(rxBytes);
		builder.append(", tx_bytes=");
		builder.append(txBytes);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Writes name, rx and tx each followed by a backtick, then a fixed closing character; a null
	 * name is written as "null".
	 */
	public String serialize(){
		return interfaceName + "`" + rxBytes + "`" + txBytes + "`\u0a05";
	}
}
