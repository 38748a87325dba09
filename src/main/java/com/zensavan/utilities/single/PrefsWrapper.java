package com.zensavan.utilities.single;

import android.content.SharedPreferences;

public interface PrefsWrapper {
    int getInt(String fastEvictionWindow, int defaultValue);

    boolean getBoolean(String postProcessMode, boolean defaultValue);

    String getString(String photoPath, String defaultValue);

    PrefsWrapper putBoolean2(String hasSecondStorage, boolean inPhone);

    PrefsWrapper putInt2(String ping, int delta);

    PrefsWrapper putString2(String metadataKey, String s);
    
    SharedPreferences.Editor edit();
}
