package telsavan.carrier;

/**
 * The kind of network a carrier's map is about.
 */
public enum NetworkType {
	gsm, cdma, wimax, lte, wifi
}
