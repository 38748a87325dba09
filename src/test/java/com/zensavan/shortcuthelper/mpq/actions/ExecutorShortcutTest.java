/*
 * Checks the executor section of MainActivity, started with ACTION_CREATE_SHORTCUT, in two states.
 * With the companion package installed and its ExecutorService bound, a volume action with a
 * confirmation yields an EXECUTE intent addressed to that package. Without the companion, the mode
 * list is hidden and an install message is shown. installCompanion runs before openExecutorHome,
 * so the package and binding already exist when the section opens.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcutexecutors.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExecutorShortcutTest {
    private static final String EXECUTOR = "com.zensavan.shortcutexecutors";

    /**
     * Each round advances the main looper 200 ms and sleeps 30 ms of real time, letting service
     * and background callbacks arrive.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    private static MainActivity openExecutorHome() throws Exception {
        // Launching with ACTION_CREATE_SHORTCUT makes the created shortcut come back in the
        // activity's result intent, which the volume test reads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        settle(10);
        activity.menuItemSelected(activity.findViewById(R.id.menu_shortcut_executor));
        settle(10);
        return activity;
    }

    /** The stand-in companion, installed with the app's own signature and bound through Robolectric. */
    private static void installCompanion() {
        Application app = RuntimeEnvironment.getApplication();
        // The same Signature array is set on the app's own package and on the companion, so a
        // signature comparison between them finds a match.
        Signature[] own = {new Signature("0123456789abcdef")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = own;
        PackageInfo info = new PackageInfo();
        info.packageName = EXECUTOR;
        info.versionName = "1.0.3";
        info.signatures = own;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = EXECUTOR;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Binding an intent with this action and the companion package returns the binder of an
        // ExecutorService set up locally by Robolectric.
        Intent bind = new Intent("192f2516-84ae-4928-950a-4b0b5a5e7439").setPackage(EXECUTOR);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(EXECUTOR, ExecutorService.class.getName()),
                Robolectric.setupService(ExecutorService.class).onBind(bind));
        // Grants the audio settings permission the volume test runs with.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @Test
    public void volumeActionWithConfirmationBecomesExecuteShortcut() throws Exception {
        installCompanion();
        MainActivity activity = openExecutorHome();
        ListView modes = activity.findViewById(R.id.list_main);
        // The mode list must contain a Mode switcher entry; the Volume entry is then found by its
        // text rather than by a fixed index.
        assertTrue(shadowOf(modes).findIndexOfItemContainingText("Mode switcher") >= 0);
        shadowOf(modes).performItemClick(shadowOf(modes).findIndexOfItemContainingText("Volume"));
        settle(10);

        // Adds a confirmation, titles it Sure? and names the shortcut Loud before creating it.
        activity.findViewById(R.id.fab_button_add_confirmation).performClick();
        settle(2);
        ((EditText) activity.findViewById(R.id.text_confirmTitle)).setText("Sure?");
        ((EditText) activity.findViewById(R.id.edit_shortcut_name)).setText("Loud");
        shadowOf(activity).clickMenuItem(R.id.action_create_shortcut);
        settle(3);

        Intent execute = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("shortcuthelper.intent.action.EXECUTE", execute.getAction());
        assertEquals(EXECUTOR, execute.getPackage());
        // The action and the confirmation travel as intent URIs in the ex_act and ex_con extras.
        // They are parsed back here and their c, i2 and t extras are checked.
        Intent action = Intent.parseUri(execute.getStringExtra("ex_act"), 0);
        assertEquals(11, action.getIntExtra("c", 0));
        assertEquals(3, action.getIntExtra("i2", -1));
        assertEquals("Sure?", Intent.parseUri(execute.getStringExtra("ex_con"), 0).getStringExtra("t"));
    }

    @Test
    public void withoutCompanionHomeShowsInstallState() throws Exception {
        MainActivity activity = openExecutorHome();
        // installCompanion is not called here, so the mode list is GONE and the info text shows
        // the needComponent message.
        assertEquals(View.GONE, activity.findViewById(R.id.list_main).getVisibility());
        assertEquals(activity.getString(R.string.ExecShortcut_needComponent_message),
                ((TextView) activity.findViewById(R.id.text_info)).getText().toString());
    }
}
