/*
 * Initializes the shared engine state with the application context at process start, then installs
 * an empty StrictMode VM policy.
 */
package com.zensavan.shortcuthelper;

import android.app.Application;
import android.os.StrictMode;

import com.zensavan.shortcuthelper.engine.ShortcutHelperApp;

public class ShortcutHelperApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new ShortcutHelperApp().init(getApplicationContext());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
