/*
 * Declares typed preference getters with defaults and putters that return the wrapper, so writes
 * can be chained, plus direct access to a SharedPreferences.Editor.
 */
package com.zensavan.utilities.single;

import android.content.SharedPreferences;

public interface PrefsWrapper {
    int getInt(String key, int defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    PrefsWrapper putBoolean(String key, boolean value);

    PrefsWrapper putInt(String key, int value);

    PrefsWrapper putString(String key, String value);
    
    SharedPreferences.Editor edit();
}
