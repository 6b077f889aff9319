package telsavan.signing;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import telsavan.hashing.HashFunction;
import telsavan.keys.SigningKey;

/**
 * HMAC of the bytes fed to it: init with a key, update with the message, doFinal writes the code.
 */
public class MessageSink {
	private final Mac mac;

	public MessageSink(HashFunction hash) {
		try {
			mac = Mac.getInstance(hash.getMacAlgorithm());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void init(SigningKey key) {
		try {
			mac.init(new SecretKeySpec(key.getKey(), mac.getAlgorithm()));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getMacSize() {
		return mac.getMacLength();
	}

	public void update(byte[] in, int off, int len) {
		mac.update(in, off, len);
	}

	/**
	 * Writes the code at out[off] and resets for the next message.
	 */
	public int doFinal(byte[] out, int off) {
		try {
			mac.doFinal(out, off);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return mac.getMacLength();
	}
}
