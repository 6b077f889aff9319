package telsavan.keys;

/**
 * Secret key bytes for a message signature.
 */
public class SigningKey {
	private final byte[] key;

	public SigningKey(byte[] key) {
		this.key = key.clone();
	}

	public byte[] getKey() {
		return key;
	}
}
