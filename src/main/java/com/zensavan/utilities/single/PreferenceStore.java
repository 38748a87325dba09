/*
 * Stores app settings in one private SharedPreferences file. Getters read it directly. Each put
 * opens its own editor and applies it, returning this so that puts can be chained. edit() hands
 * out a raw editor for batched changes, which the caller must commit or apply.
 */
package com.zensavan.utilities.single;

import android.content.Context;
import android.content.SharedPreferences;

/** Use Android SharedPreference as a storage. */
public class PreferenceStore implements PrefsWrapper {
	private SharedPreferences prefs;

	public PreferenceStore(Context context) {
		prefs = context.getSharedPreferences("com.zensavan.utilities.single.Utils", Context.MODE_PRIVATE);
	}

	@Override
	public PrefsWrapper putInt(String name, int value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// following getInt already sees the new value.
		prefs.edit().putInt(name, value).apply();
		return this;
	}

	@Override
	public PrefsWrapper putBoolean(String name, boolean value) {
		prefs.edit().putBoolean(name, value).apply();
		return this;
	}

	@Override
	public String getString(String name, String def) {
		return prefs.getString(name, def);
	}

	@Override
	public int getInt(String name, int def) {
		return prefs.getInt(name, def);
	}

	@Override
	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}

	@Override
	public PrefsWrapper putString(String name, String value) {
		prefs.edit().putString(name, value).apply();
		return this;
	}

	@Override
	public boolean getBoolean(String name, boolean def) {
		return prefs.getBoolean(name, def);
	}
}
