package telsavan.params;

/**
 * The key bytes a cipher is initialised with; a copy is kept.
 */
public class KeyParam {

	private final byte[] key;

	public KeyParam(byte[] key) {
		this.key = key.clone();
	}

	public byte[] getKey() {
		return key;
	}
}
