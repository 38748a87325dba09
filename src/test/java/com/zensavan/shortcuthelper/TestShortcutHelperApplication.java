/*
 * Clears Single.instance before delegating to the normal onCreate, so each Robolectric test's
 * application start begins without the previous test's singleton.
 */
package com.zensavan.shortcuthelper;

import com.zensavan.utilities.single.Single;

/**
 * Robolectric starts this in place of the manifest's ShortcutHelperApplication (its "Test" prefix
 * rule). The sandbox keeps Single.instance between tests, while Single.init runs once per process.
 */
public class TestShortcutHelperApplication extends ShortcutHelperApplication {
	@Override
	public void onCreate() {
		Single.instance = null;
		super.onCreate();
	}
}
