/*
 * Covers the app-shortcut flow against fake packages added to Robolectric's package manager.
 * install registers a package, its exported activities and a launcher filter on .Main. openAlpha
 * copies the bundled one.apk into the cache and points Alpha's source directories at it, so code
 * that reads the package file has a real archive, while Beta has none. One test builds a launcher
 * shortcut in ACTION_CREATE_SHORTCUT mode and unwraps the result intent; the other opens the
 * manifest viewer and checks the manifest text it shows.
 */
package com.zensavan.shortcuthelper.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutTest {
    /**
     * Each round advances the main looper 100 ms and sleeps 30 ms of real time for background
     * threads; settle(15) gives 1.5 s virtual and 0.45 s real.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** An app with a launcher activity .Main and, if apk is given, a public activity .Other. */
    private static void install(String pkg, String label, File apk) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only an app with an apk gets sourceDir and publicSourceDir, and both point at the same
        // file.
        if (apk != null) info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        // The names are suffixes appended to the package, e.g. com.example.one plus .Main gives
        // com.example.one.Main.
        String[] names = apk != null ? new String[] {".Main", ".Other"} : new String[] {".Main"};
        shadowOf(pm).installPackage(info);
        for (String name : names) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            activity.name = pkg + name;
            // Exported is what lets .Other appear as a public activity alongside the launcher one.
            activity.exported = true;
            activity.applicationInfo = info.applicationInfo;
            shadowOf(pm).addOrUpdateActivity(activity);
        }
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only .Main gets the MAIN/LAUNCHER filter, which is what separates it from .Other in the
        // activity list.
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), launcher);
    }

    /** Installs two apps, opens the app list from the main menu and picks "Alpha". */
    private static MainActivity openAlpha(Intent start) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.apk");
        // Files.copy without REPLACE_EXISTING throws if one.apk already exists, so openAlpha can
        // run only once per test.
        Files.copy(AppShortcutTest.class.getResourceAsStream("one.apk"), apk.toPath());
        install("com.example.one", "Alpha", apk);
        install("com.example.two", "Beta", null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        activity.menuItemSelected(activity.findViewById(R.id.menu_shortcut_app));
        settle(15);
        ListView list = activity.findViewById(R.id.list_apps);
        // Beta must be listed too, so an app without an apk still appears in the list.
        assertTrue(shadowOf(list).findIndexOfItemContainingText("Beta") >= 0);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("Alpha"));
        settle(15);
        return activity;
    }

    @Test
    public void pickedAppBecomesLauncherShortcut() throws Exception {
        MainActivity activity = openAlpha(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        ((EditText) activity.findViewById(R.id.edit_shortcut_name)).setText("Mine");

        // Rows: "Main activities", .Main, "Public activities", .Other; a section row is no activity.
        activity.findViewById(R.id.group_selected_activity).performClick();
        settle(2);
        ListView rows = ((AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("activities_dialog")).getDialog()).getListView();
        // Index 2 is the "Public activities" header; clicking it must leave .Main selected, which
        // the result's ComponentName below confirms. The row view is built from the adapter
        // because the dialog list isn't laid out.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        settle(2);

        // Because the activity was started with ACTION_CREATE_SHORTCUT, creating the shortcut sets
        // the activity result instead of installing anything.
        shadowOf(activity).clickMenuItem(R.id.action_create_shortcut);
        settle(3);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Mine", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent proxy = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut intent is a proxy carrying the real target as a URI string under
        // extra_intentUri, parsed back here with flags 0.
        Intent target = Intent.parseUri(proxy.getStringExtra("extra_intentUri"), 0);
        assertEquals(new ComponentName("com.example.one", "com.example.one.Main"), target.getComponent());
        assertEquals(Intent.ACTION_MAIN, target.getAction());
        assertTrue(target.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void manifestViewerShowsTheBinaryManifest() throws Exception {
        MainActivity activity = openAlpha(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.button_showManifest).performClick();
        // No settle: the share page's menu (ShareActionProvider) needs a package monitor Robolectric lacks.
        activity.getFragmentManager().executePendingTransactions();
        // executePendingTransactions above commits the viewer fragment synchronously, so its text
        // view can be read without running the looper.
        String text = ((TextView) activity.findViewById(app.resources.ViewIds.text_main)).getText().toString();
        // The whole text is the failure message, so a mismatch shows the manifest as rendered.
        assertTrue(text, text.contains("package=\"com.example.one\""));
        assertTrue(text, text.contains("android:name=\".Main\""));
        assertTrue(text, text.contains("<category android:name=\"android.intent.category.LAUNCHER\"/>"));
    }
}
