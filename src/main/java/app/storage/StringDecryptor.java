/*
 * Returns null from every decrypt call whatever the key, cipher or format arguments, and hands hex
 * encoding on to the shared logger.
 */
package app.storage;

import com.zensavan.utilities.single.Single;

/**
 * Holder of the app's hidden strings. No decoder is part of this build, so every value decrypts
 * to null, as one that fails to decrypt.
 */
public class StringDecryptor {
	public StringDecryptor(String key, boolean cached) {
	}

	public String decrypt(String cipher, Object... formatArgs) {
		return null;
	}

	public static String toHex(byte[] bytes) {
		return Single.instance.logger.toHex(bytes);
	}
}
