/*
 * Checks that application start-up leaves every service on the shared Single.instance non-null and
 * opens the global database at schema version 5. The table names are read from sqlite_master
 * through dbHelper's readable database.
 */
package com.zensavan.shortcuthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zensavan.shortcuthelper.engine.ShortcutHelperApp;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperApplicationTest {
	@Test
	public void startCreatesServicesAndGlobalDb() {
		// Single.instance is cast to ShortcutHelperApp, so the test fails with a
		// ClassCastException if start-up left any other type there.
		ShortcutHelperApp app = (ShortcutHelperApp) Single.instance;
		for (Object service : new Object[]{app.logger, app.preferences, app.tracker, app.utils, app.storageManager,
				app.storage, app.imageCache, app.dbHelper, app.getProvider()})
			assertNotNull(service);

		SQLiteDatabase db = app.dbHelper.getReadableDatabase();
		assertEquals(5, db.getVersion());
		Set<String> tables = new HashSet<>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
		while (c.moveToNext()) tables.add(c.getString(0));
		c.close();
		// containsAll rather than equals, so extra tables don't fail the check; the found set is
		// the failure message, which shows what was actually created.
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("themes", "shortcut", "collection",
				"collection_execute", "collection_tags", "collection_tag_rel", "widget_info", "theme_icons")));

		// No decoder: the hidden config stays empty and the licence gate stays shut.
		assertNull(app.getProvider().get2("5efb2ee8-b343-4066-81e0-2403ce1bca8d"));
		// A random UUID with null data must give false, not throw.
		assertFalse(app.storage.handleAction(UUID.randomUUID(), null));
	}
}
