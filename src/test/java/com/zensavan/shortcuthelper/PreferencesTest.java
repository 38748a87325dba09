/*
 * Robolectric tests that drive the main activity through its preferences screen and check what
 * each choice does. Choosing the dark theme recreates the activity dark, a layout editor result
 * reaches the folder viewer, sending logs shares a zip of the logged lines, and the buy option
 * leaves the stored priority short of 4. Shared helpers run the main looper, open the preferences
 * fragment through the menu callback, call a preference's click listener directly and read the
 * current theme. Each test builds its own activity, and openPrefs has to run after setup because
 * it looks the fragment up by tag.
 */
package com.zensavan.shortcuthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zensavan.utilities.providers.LogZipper;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Each round moves the main looper's clock on by 200 ms and runs the tasks that fall due, then
     * sleeps the real thread 30 ms so work on other threads can go on. Five rounds cover one
     * second of looper time.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    /**
     * Settling before the callback lets startup work finish, and settling after it lets the
     * fragment transaction run. The result is null if no fragment tagged "preferences" was added.
     */
    private static MainPrefsFragment openPrefs(MainActivity activity) throws Exception {
        settle(5);
        activity.sendCallback(activity.findViewById(R.id.menu_preferences));
        settle(5);
        return (MainPrefsFragment) activity.getFragmentManager().findFragmentByTag("preferences");
    }

    /**
     * Calls the listener directly instead of performing a click on a view. It throws
     * NullPointerException if the key is unknown or no click listener is set.
     */
    private static void click(MainPrefsFragment prefs, String key) {
        Preference pref = prefs.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    /**
     * An attribute that does not resolve leaves data at 0, so such a theme counts as not light.
     */
    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void darkThemePreferenceRecreatesMainActivityDark() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        assertTrue(isLight(first));
        ListPreference theme = (ListPreference) openPrefs(first).findPreference("mainPrefs_theme");
        // as the preference's own dialog does on a choice
        if (theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark")) theme.setValue("dark");
        settle(5);
        // After the recreate, the controller holds a new activity instance.
        assertNotSame(first, controller.get());
        assertTrue(!isLight(controller.get()));
    }

    @Test
    public void layoutEditorResultIsAppliedByTheFolderViewer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(openPrefs(main), "mainPrefs_layout_browser");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ThemedLayoutConfiguration editor =
                Robolectric.buildActivity(ThemedLayoutConfiguration.class, request.intent).setup().get();
        CheckBox frame = editor.findViewById(R.id.checkbox_frame);
        frame.setChecked(false);
        // With the frame box cleared, the background view stays visible.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.view_background).getVisibility());
        frame.setChecked(true);
        Spinner themes = editor.findViewById(R.id.spinner);
        // Calls the listener directly with position and id 1, which picks the second theme entry.
        themes.getOnItemSelectedListener().onItemSelected(themes, null, 1, 1);
        editor.findViewById(R.id.button_done).performClick();
        // Hands the editor's result intent back to main with RESULT_OK, as the system does when
        // the editor finishes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // The viewer opens on the cache directory path, and a dark theme there shows the editor's
        // choice was saved.
        Intent open = new Intent("shortcuthelper.intent.action.OPEN_FOLDER")
                .putExtra("extra_filepath", main.getCacheDir().getPath());
        Activity viewer = Robolectric.buildActivity(ShortcutActivity.class, open).setup().get();
        assertTrue(!isLight(viewer));
    }

    @Test
    public void sendLogsSharesAZipOfTheCurrentLog() throws Exception {
        // an installed app is signed, and the system creates its providers when it starts
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        Robolectric.setupContentProvider(LogZipper.class, "com.example.shortcuthelper.logger");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Single.instance.logger.warn(null, "low space");
        Single.instance.logger.info(null, "size read");
        click(openPrefs(main), "mainPrefs_sendLogs");
        // Twenty rounds leave more time for the zip to be built before the shared intent is read.
        settle(20);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The flag lets the receiving app read the zip URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = main.getContentResolver().openInputStream(zip);
             ZipInputStream entries = new ZipInputStream(in)) {
            // Only the first entry is read.
            assertNotNull(entries.getNextEntry());
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            entries.transferTo(log);
            String text = log.toString("UTF-8");
            assertTrue(text.contains("Collect Logs"));
            // each entry is written with its own level's code
            assertTrue(text.matches("(?s).*\\bW\\|[^\\n]*\\|low space\n.*"));
            assertTrue(text.matches("(?s).*\\bI\\|[^\\n]*\\|size read\n.*"));
        }
    }

    @Test
    public void buyLeavesTheModeUnpaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainPrefsFragment prefs = openPrefs(main);
        click(prefs, "mainPrefs_buyProMode");
        settle(5);
        // The buy click shows a dialog fragment tagged "alert".
        assertNotNull(main.getFragmentManager().findFragmentByTag("alert"));
        assertNotEquals(4, Single.instance.storage.getPriority());
        // The buy preference stays on the screen.
        assertNotNull(prefs.findPreference("mainPrefs_buyProMode"));
    }
}
