/*
 * Covers three shortcut sources of MainActivity. A shared link's page favicon becomes the pinned
 * shortcut's icon. A settings list entry gives its shortcut the settings action. A captured
 * shortcut from another app is stored in the database, listed, opened in the config pane and
 * cleared. Activities are made resolvable through addActivity, while openSection, tryShortcut and
 * waitFor come from ContactMessageShortcutTest. The link test serves its page and icon from a
 * local HttpServer and stops it in finally.
 */
package com.zensavan.shortcuthelper.gallery;

import static com.zensavan.shortcuthelper.gallery.ContactMessageShortcutTest.openSection;
import static com.zensavan.shortcuthelper.gallery.ContactMessageShortcutTest.tryShortcut;
import static com.zensavan.shortcuthelper.gallery.ContactMessageShortcutTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class LinkSettingsTransmutationTest {
	/**
	 * Registers the component and an intent filter with the given action plus CATEGORY_DEFAULT,
	 * the category implicit activity queries require, so a lookup for that action finds the
	 * component.
	 */
	private static void addActivity(ComponentName component, String action) {
		ShadowPackageManager pm = shadowOf(Single.instance.context.getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	/** An .ico file with one 2x2 32-bit BMP entry of a single colour. */
	private static byte[] icoOf(int argb) {
		ByteBuffer b = ByteBuffer.allocate(6 + 16 + 40 + 16 + 8).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		b.put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32).putInt(64).putInt(22);
		b.putInt(40).putInt(2).putInt(4).putShort((short) 1).putShort((short) 32).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		// Every pixel gets the same ARGB value, so any pixel sampled from the decoded icon shows
		// that value.
		for (int i = 0; i < 4; i++) b.putInt(argb);
		return b.array();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sharedLinkTakesTheSiteIcon() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below when building the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		byte[] page = "<html><head><link rel=\"icon\" href=\"/site.ico\"></head><body>Hi</body></html>".getBytes("UTF-8");
		byte[] icon = icoOf(0xFF336699);
		server.createContext("/", exchange -> {
			// Any path other than /site.ico gets the HTML page, whose link tag points at
			// /site.ico. /favicon.ico is answered with status 404, so only the linked icon carries
			// the colour asserted later.
			byte[] body = exchange.getRequestURI().getPath().equals("/site.ico") ? icon : page;
			exchange.getResponseHeaders().set("Content-Type", body == page ? "text/html" : "image/x-icon");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/favicon.ico") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The /start path has no special handling and is served the page.
			String url = "http://localhost:" + server.getAddress().getPort() + "/start";
			Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
			// The activity is launched with an ACTION_SEND text intent carrying the URL, as a
			// share from another app would be.
			MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class, share).setup().get();
			android.widget.LinearLayout icons = activity.findViewById(R.id.list_favicons);
			// Waits until the favicon strip holds more than one entry, then picks the first one.
			waitFor(() -> icons.getChildCount() > 1);
			icons.getChildAt(0).performClick();

			shadowOf(activity).clickMenuItem(R.id.action_create_shortcut);
			((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			ShortcutInfo pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
			// The placed shortcut goes through ShortcutActivity, which opens the link.
			assertEquals(Uri.parse(url), Intent.parseUri(pinned.getIntent().getStringExtra("extra_intentUri"), 0).getData());
			Bitmap chosen = pinned.getIcon().getBitmap();
			// The centre pixel must equal the colour served in the ico, so the chosen icon was
			// decoded from that file.
			assertEquals(0xFF336699, chosen.getPixel(chosen.getWidth() / 2, chosen.getHeight() / 2));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void settingsItemGivesItsAction() throws Exception {
		// Two settings activities give the list its entries, and the Wi-Fi one is expected at the
		// last adapter position.
		addActivity(new ComponentName("com.android.settings", "com.android.settings.Settings"), Settings.ACTION_SETTINGS);
		addActivity(new ComponentName("com.android.settings", "com.android.settings.WifiSettings"), Settings.ACTION_WIFI_SETTINGS);
		MainActivity activity = openSection(R.id.menu_shortcut_settings);
		ListView list = activity.findViewById(R.id.list_main);
		// Uses the last adapter index as both position and id for the click.
		int wifi = list.getAdapter().getCount() - 1;
		list.performItemClick(null, wifi, wifi);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Settings.ACTION_WIFI_SETTINGS, tryShortcut(activity).getAction());
	}

	@Test
	public void capturedShortcutIsStoredListedAndCleared() throws Exception {
		// Only this one component answers ACTION_CREATE_SHORTCUT, so the selector dialog is
		// awaited until exactly one app is listed.
		addActivity(new ComponentName("org.other", "org.other.MakeShortcut"), Intent.ACTION_CREATE_SHORTCUT);
		MainActivity activity = openSection(R.id.menu_shortcut_transmutation);
		activity.findViewById(R.id.fab_add_shortcut).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView apps = ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ShortcutSelector"))
				.getDialog()).getListView();
		waitFor(() -> apps.getAdapter().getCount() == 1);
		apps.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The selector must start the other app's shortcut creator for result. The reply built
		// next uses the EXTRA_SHORTCUT_NAME, EXTRA_SHORTCUT_INTENT and EXTRA_SHORTCUT_ICON keys.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new ComponentName("org.other", "org.other.MakeShortcut"), request.getComponent());
		Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Other")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org")))
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, made);
		ListView list = activity.findViewById(R.id.list_main);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The list must show the captured name, and the database must hold exactly one shortcut
		// row.
		assertEquals("Other", list.getAdapter().getItem(0).toString());
		assertEquals(1, GlobalDbHelper.fromServices(Single.instance).shortcuts.loadShortcuts().size());
		// Its shortcut button opens the captured shortcut in the config pane.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_shortcut).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Other", ((TextView) activity.findViewById(R.id.text_original)).getText().toString());

		// Clear-all asks for confirmation in a dialog fragment. Only after its positive button are
		// both the list and the stored shortcuts empty.
		shadowOf(activity).clickMenuItem(R.id.action_clearAll);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("FragmentTransmutationConfirmClear"))
				.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, GlobalDbHelper.fromServices(Single.instance).shortcuts.loadShortcuts().size());
	}
}
