/*
 * Exercises the main screen: a menu item switching the content section, the create-shortcut mode
 * that returns a shortcut to the caller, and the receiver that stores launcher install broadcasts.
 * launch builds MainActivity and advances the main looper half a second so delayed setup work
 * finishes. sectionClass reads which segment class the content fragment was built with. Stored
 * shortcuts are read back through GlobalDbHelper to confirm what was saved.
 */
package com.zensavan.shortcuthelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.gallery.TransmutationShortcutSegment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static MainActivity launch(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Simulated time moves 500 ms so posted and delayed tasks from setup run before any
		// assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return activity;
	}

	static Object sectionClass(Activity activity) {
		Fragment section = activity.getFragmentManager().findFragmentById(R.id.content);
		// The content fragment's arguments carry its segment class under mainSegmentClass.
		return section.getArguments().getSerializable("mainSegmentClass");
	}

	@Test
	public void menuItemOpensItsSection() {
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.menu_shortcut_transmutation).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(TransmutationShortcutSegment.class, sectionClass(activity));
	}

	@Test
	public void createShortcutModeReturnsTheShortcutAsResult() {
		MainActivity activity = launch(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"));
		BroadcastShortcut shortcut = new BroadcastShortcut();
		shortcut.label = "Example";
		shortcut.intent = target;
		// This simulates the picker handing back a choice. The shortcut goes into the controller's
		// bundle under intent, and dispatch must report that a handler took it.
		CallbackController cb = Single.instance.getCallbackController(activity.getFragmentManager());
		cb.getBundle().putParcelable("intent", shortcut);
		assertTrue(cb.dispatch("bcc5b993-4b0a-49ad-8b2b-fec38fc50db4"));

		ShadowActivity result = shadowOf(activity);
		// In create-shortcut mode the activity finishes with RESULT_OK and the launcher shortcut
		// extras.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals("Example", result.getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent proxy = result.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The result intent is a proxy that carries the target as a URI string, not the target
		// itself.
		assertEquals(target.toUri(0), proxy.getStringExtra("extra_intentUri"));
		// The same shortcut is also saved as the first stored row.
		assertEquals("Example", GlobalDbHelper.fromServices(Single.instance).shortcuts.loadShortcuts().get(0).label);

		// The home-screen shortcut goes through ShortcutActivity, which starts the target.
		Activity trampoline = Robolectric.buildActivity(ShortcutActivity.class, proxy).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening the proxy must start an activity with the target's data.
		assertEquals(target.getData(), shadowOf(trampoline).getNextStartedActivity().getData());
	}

	@Test
	public void receiverStoresBroadcastShortcut() {
		Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/docs"));
		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Docs").putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		// onReceive is called directly with the application context, with no broadcast being sent.
		new ShortcutReceiver().onReceive(RuntimeEnvironment.getApplication(), install);

		ArrayList<BroadcastShortcut> rows = GlobalDbHelper.fromServices(Single.instance).shortcuts.loadShortcuts();
		assertEquals(1, rows.size());
		assertEquals("Docs", rows.get(0).label);
		// Shortcuts that arrive by broadcast are stored with the package name broadcast.
		assertEquals("broadcast", rows.get(0).packageName);
		// Intents are compared as toUri(0) strings because the stored intent is a separate object.
		assertEquals(target.toUri(0), rows.get(0).intent.toUri(0));
	}
}
