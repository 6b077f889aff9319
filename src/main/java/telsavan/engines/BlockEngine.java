package telsavan.engines;

/**
 * Names the block cipher that BufferedCipher runs through javax.crypto: AES, with 16-byte blocks.
 */
public class BlockEngine {

	public String getAlgorithmName() {
		return "AES";
	}

	public int getBlockSize() {
		return 16;
	}
}
