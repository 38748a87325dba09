package app.storage;

/**
 * Holder of the app's hidden strings. No decoder is part of this build, so every value decrypts
 * to null, as one that fails to decrypt.
 */
public class StringDecryptor {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public StringDecryptor(String key, boolean cached) {
	}

	public String decrypt(String cipher, Object... formatArgs) {
		return null;
	}

	public static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[2 * i] = HEX[(bytes[i] >> 4) & 15];
			out[2 * i + 1] = HEX[bytes[i] & 15];
		}
		return new String(out);
	}
}
