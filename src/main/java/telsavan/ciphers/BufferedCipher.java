package telsavan.ciphers;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import telsavan.engines.BlockEngine;
import telsavan.params.KeyParam;

/**
 * CBC-MAC over a block engine: the bytes are buffered, then enciphered in CBC mode from a zero IV
 * with PKCS#5 padding; the last cipher block is the code. The cipher key is the SHA-256 of the
 * given key bytes, so a key of any length can be used.
 */
public class BufferedCipher {
	private final BlockEngine engine;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private SecretKeySpec key;

	public BufferedCipher(BlockEngine engine) {
		this.engine = engine;
	}

	public void init(KeyParam param) throws GeneralSecurityException {
		key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(param.getKey()), engine.getAlgorithmName());
		buffer.reset();
	}

	public int getOutputSize() {
		return engine.getBlockSize();
	}

	public void processBytes(byte[] in, int off, int len) {
		buffer.write(in, off, len);
	}

	/**
	 * Writes the code at out[off] and clears the buffer.
	 */
	public int doFinal(byte[] out, int off) throws GeneralSecurityException {
		int size = engine.getBlockSize();
		Cipher cipher = Cipher.getInstance(engine.getAlgorithmName() + "/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[size]));
		byte[] enciphered = cipher.doFinal(buffer.toByteArray());
		System.arraycopy(enciphered, enciphered.length - size, out, off, size);
		buffer.reset();
		return size;
	}

	public void reset() {
		buffer.reset();
	}
}
