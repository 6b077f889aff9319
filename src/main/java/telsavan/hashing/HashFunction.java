package telsavan.hashing;

/**
 * The digest a keyed signature is built on (SHA-256).
 */
public class HashFunction {
	/**
	 * @return the JCA name of the HMAC over this digest
	 */
	public String getMacAlgorithm() {
		return "HmacSHA256";
	}
}
