package com.zensavan.utilities.single;

import app.storage.StringDecryptor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Hashtable;

/**
 * Storage for values that are kept in encrypted form.
 * <p>The values of the expected names (keys) are decrypted into the hashtable with a key that is
 * either given or computed at runtime from data obtained through reflection.</p>
 * */
public class SecureConfig {
	/**
	 * Filled only by loadEntries during build. A name whose value fails to decrypt (decrypt
	 * returns null) is left out, so get2 returns null for it just as for an unknown name.
	 */
	private Hashtable<String, String> values = new Hashtable<String, String>();

	private SecureConfig() {
	}

	/** Inspect an object obtained through reflection and return a single flag byte for the key. */
	private byte[] readKeyFlag(Single app) {
		StringDecryptor decr = new StringDecryptor("6+E5t3EmjK?+CcUJb!lP", false);
		byte b;
		try {
			Class<?> cls = Class.forName(decr.decrypt("QYNB#VI*YrQY!3vG.I$OX=5#DM&an!&?5"));
			Object instance = cls.getDeclaredMethod(decr.decrypt("oLm)BGkDG/n)LI5pfPF8dhC]V[0")).invoke(null);
			Field field = cls.getDeclaredField(decr.decrypt("/vPSL{Pz[h:MQN=Imd7"));
			field.setAccessible(true);
			Object val = field.get(instance);
			// The flag is 1 only when the field value is non-null and its class name does not
			// start with the decrypted prefix. Any reflection failure falls to the catch and gives
			// 0.
			b = (byte)((val != null) && !val.getClass().getCanonicalName()
				.startsWith(decr.decrypt("QYNB#VI*YrRus7eR#<DBVJk74LL7*MR2daHQYNv?4@5"))? 1 : 0);
		}
		catch (Exception e) {
			b = 0;
		}
		app.logger.debug(null, decr.decrypt("M&9!?S}&{}WE}3cVi1IvSq0O0R)JV6X+SCoWFvlqUlYK!L64", b));
		return new byte[] {b};
	}

	/**
	 * The key is the hex form of the MD5 of the source bytes followed by the single flag byte. A
	 * null source leaves only the flag byte in the digest. Any failure returns null, and then no
	 * values are loaded.
	 */
	private String computeKey(Single app) {
		String key;
		try {
			byte[] data = readKeySource(app);
			byte[] check = readKeyFlag(app);
			MessageDigest digest = MessageDigest.getInstance("MD5");

			if (data != null)
				digest.update(data);
			digest.update(check);

			byte back[] = digest.digest();
			key = StringDecryptor.toHex(back);
		}
		catch (Exception e) {
			app.logger.logException("Fail obtain the key:", e);
			key = null;
		}
		return key;
	}

	/**
	 * A given key is used as it is; only a null key is computed at runtime.
	 */
	private void loadEntries(Single app, String key, Hashtable<String, String> src) {
		if (key == null)
			key = computeKey(app);
		else
			app.logger.debug(null, "The generation - use hardcoded value:" + key);

		if (key != null) {
			StringDecryptor decr = new StringDecryptor(key, false);
			for (String name : src.keySet()) {
				String vv = decr.decrypt(src.get(name));
				if (vv != null) values.put(name, vv);
			}
		}
	}

	/**
	 * Obtain bytes through reflection starting from the application context. They are the first
	 * part of the data the key is computed from; null if nothing was found. */
	private byte[] readKeySource(Single app) throws ClassNotFoundException, IllegalAccessException,
		NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		StringDecryptor decr = new StringDecryptor("6+E5t3EmjK?+CcUJb!lP", false);
		Class<?> cls = Class.forName(decr.decrypt("vx!:rVe}DL{qor9Zb#ZU<0g(7j+&a"));
		Object first = cls.getDeclaredMethod(decr.decrypt("htUU*6@QFdSPd3O(x)F7s2")).invoke(app.context);
		Object second = cls.getDeclaredMethod(decr.decrypt("S}<c+R1.4+S}?!I0n6")).invoke(app.context);
		Class<?> targetClass = Class.forName(decr.decrypt("f(82MnIgJCuvE2(c}wnxOg1ZYf<]Grk}qUTx(E@OR0"));
		Object result = targetClass.getDeclaredMethod(decr.decrypt("S}<c+R1.4+S}?OP2#5"), String.class, int.class)
			.invoke(first, second, 64);
		Object[] items = (Object[])Class.forName(decr.decrypt("SVhBZt?VaFK-[hT4q64vVOL&/SU2[ErmW0+bm5"))
			.getField(decr.decrypt("YCz8<puw#Bej5")).get(result);
		Method converter = Class.forName(decr.decrypt("!5V=0&LP{r!YAzf/t@^C&(swe*RFE{>fF=r"))
			.getDeclaredMethod(decr.decrypt("tuiH*g[hW.iJ!a"));
		// Only the first item is converted; an empty array gives null data, which computeKey
		// accepts.
		byte[] data = items.length > 0 ? (byte[])converter.invoke(items[0]) : null;
		app.logger.debug(null, decr.decrypt("M&9!?S}&{}WE}3cVi1LjToM9sv/SCmR#QrjXC8(@WG?i>L64", data != null));
		return data;
	}

	/** Return the stored decrypted value for the name. */
	public String get2(String name) {
		return values.get(name);
	}

	/**
	 * The builder for {@link com.zensavan.utilities.single.SecureConfig} instance. */
	public static class Builder {
		private String key;
		private Hashtable<String, String> src = new Hashtable<String, String>();
		private Single app;

		public Builder(Single app) {
			super();
			this.app = app;
		}

		public Builder put(String name, String value) {
			src.put(name, value);
			return this;
		}

		/**
		 * The builder never sets key, so build always computes it at runtime.
		 */
		public SecureConfig build() {
			SecureConfig sc = new SecureConfig();
			sc.loadEntries(app, key, src);
			return sc;
		}
	}
}
