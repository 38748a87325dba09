/*
 * Exercises the home-screen widget path with widget id 7. configure places the widget in the
 * shadow AppWidgetManager, opens MainActivity in configure mode and dispatches a BroadcastShortcut
 * through the CallbackController, after which a WidgetEntry and rendered views are expected. Tests
 * read the result back through GlobalDbHelper's WidgetStore, the views the shadow manager holds,
 * the pinned-items list and the appearance dialog. delete sends the deleted broadcast straight to
 * WidgetHandler, and the last test opens a config panel with no configure call at all.
 */
package com.zensavan.shortcuthelper.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore;
import com.zensavan.shortcuthelper.gallery.PinnedItemsFragment;
import com.zensavan.shortcuthelper.gallery.SegmentWidgetAppearanceConfig;
import com.zensavan.shortcuthelper.gallery.ShortcutConfigSegment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;

import app.segment.FragmentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WidgetHandlerTest {
    /**
     * Both fields are set when JUnit creates the test instance, once per test, so they belong to
     * that test's application.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(ctx);

    /** Places widget 7 and configures it with a shortcut through MainActivity's configure mode. */
    private void configure() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The provider is WidgetHandler, the same receiver delete targets, so the widget and its
        // removal go through one component.
        info.provider = new ComponentName(ctx, WidgetHandler.class);
        info.minWidth = info.minHeight = 40;
        shadowOf(manager).putWidgetInfo(7, info);
        // ACTION_APPWIDGET_CONFIGURE with EXTRA_APPWIDGET_ID 7 starts MainActivity in the mode
        // that ties its result to that widget.
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        BroadcastShortcut shortcut = new BroadcastShortcut();
        shortcut.label = "Example";
        shortcut.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"));
        // A blank 48x48 bitmap gives the shortcut an icon to store and render.
        shortcut.bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The dispatched callback reads the shortcut from the bundle key "intent", so the bundle
        // must be filled before dispatch.
        CallbackController cb = Single.instance.getCallbackController(activity.getFragmentManager());
        cb.getBundle().putParcelable("intent", shortcut);
        cb.dispatch("bcc5b993-4b0a-49ad-8b2b-fec38fc50db4");
    }

    /**
     * Drains the looper, then sleeps 10 ms, up to 300 rounds (about 3 s); unlike a plain poll it
     * fails the test if the condition never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void delete() {
        // The explicit component means only WidgetHandler receives the broadcast, and the idle
        // after it lets its onReceive run before the caller checks the store.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(ctx, WidgetHandler.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WidgetStore widgets() {
        // Looked up on each call so it always reads the current Single.instance.
        return GlobalDbHelper.fromServices(Single.instance).widgets;
    }

    @Test
    public void configuredWidgetShowsShortcutAndStartsIt() {
        configure();
        WidgetStore.WidgetEntry entry = widgets().getWidget(7);
        assertEquals("Example", entry.name);
        assertTrue(WidgetHandler.isValid(7));

        // getViewFor returns the view the shadow manager built from the widget's remote views, so
        // this checks the label as it would be displayed.
        TextView label = shadowOf(manager).getViewFor(7).findViewById(R.id.text_main);
        assertEquals("Example", label.getText().toString());
        shadowOf(manager).getViewFor(7).findViewById(R.id.group_main).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // filterEquals compares action, data, type, component and categories but ignores extras.
        assertTrue(entry.intent.filterEquals(started));
    }

    @Test
    public void textColourChangeIsStored() {
        configure();
        // A second, plain MainActivity hosts the appearance dialog; the configure-mode activity
        // isn't kept.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SegmentWidgetAppearanceConfig.createConfig(Single.instance, 7).show(activity.getFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        // The colour dialog's positive button posts its colour this way.
        Single.instance.getCallbackController(activity.getFragmentManager())
                .withName(SegmentWidgetAppearanceConfig.TEXT_COLOR_DIALOG_TAG).withRequestCode(0xFF00FF00)
                .dispatch("b1a7129c-485a-4d19-916f-c4aa2cc3e356");
        // Two seconds of virtual time let the dispatched colour be saved before it is read back
        // under the appearance key "tc".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0xFF00FF00, widgets().getWidget(7).appearance.getIntExtra("tc", 0));
    }

    @Test
    public void widgetListDropsDeletedWidget() throws Exception {
        configure();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PinnedItemsFragment.createPage(Single.instance).navigateTo(main.getFragmentManager());
        // The grid container exists only after the navigation transaction runs, so it is polled
        // before the list is looked up inside it.
        waitFor(() -> main.findViewById(R.id.group_grid_container) != null);
        RecyclerView list = main.findViewById(R.id.group_grid_container).findViewById(R.id.recycleView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The delete comes after the list showed one item, so the same list must drop to zero
        // without being reopened.
        delete();
        assertNull(widgets().getWidget(7));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void configOfAWidgetWithoutStoredShortcutSavesNothing() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No configure call here, so widget 7 has no stored shortcut; after two virtual seconds
        // with the panel open the store must still have no entry.
        FragmentBuilder panel = ShortcutConfigSegment.createConfigIntent();
        panel.putLong("widget_id", 7L);
        panel.navigateTo(main.getFragmentManager());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(widgets().getWidget(7));
    }
}
