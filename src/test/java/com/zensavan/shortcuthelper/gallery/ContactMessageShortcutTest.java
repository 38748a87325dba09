/*
 * Tests the contact and message shortcut sections. FakeContacts, registered under the contacts
 * authority, answers contact queries; the first test checks the sorted list, the view intent a try
 * starts, and that a picked contact's arguments survive parcelling. The second registers a
 * plain-text ACTION_SEND handler, adds recipient and subject parameters through the parameters
 * dialog, types a body, and replays the tried shortcut in ShortcutActivity to inspect the send
 * intent it starts. waitFor, openSection and tryShortcut are package-visible so other tests here
 * can call them.
 */
package com.zensavan.shortcuthelper.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ShortcutActivity;
import com.zensavan.shortcuthelper.ui.ContactAdapter;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ContactMessageShortcutTest {
	public static class FakeContacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query gets the same five columns, but only the contacts content URI gets rows; any
		 * other URI gets an empty cursor. Projection, selection and sort order are ignored.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[]{Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
					Contacts.DISPLAY_NAME_ALTERNATIVE, Contacts.PHOTO_THUMBNAIL_URI});
			if (Contacts.CONTENT_URI.equals(uri)) {
				// Bob (id 7) comes before Ann (id 3), so the Ann-first order asserted below must
				// come from the app's own sorting.
				c.addRow(new Object[]{7L, "bob-key", "Bob", null, null});
				c.addRow(new Object[]{3L, "ann-key", "Ann", null, null});
			}
			return c;
		}
		/**
		 * Writes are no-ops that report nothing changed; the tests only read.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Up to 300 rounds of draining the looper and sleeping 10 ms; the final idle delivers anything
	 * posted since the last check before the assertion.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	static MainActivity openSection(int menuId) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.menuItemSelected(activity.findViewById(menuId));
		// 400 ms of virtual time lets the chosen section's fragment attach and begin loading.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return activity;
	}

	/** The intent a "try" of the current shortcut starts, unwrapped from TRY_INTENT when needed. */
	static Intent tryShortcut(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_try_shortcut);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// A try either starts the target itself or wraps it as a URI string in extra_intent of a
		// TRY_INTENT; callers get the target either way.
		return "shortcuthelper.intent.action.TRY_INTENT".equals(started.getAction())
				? Intent.parseUri(started.getStringExtra("extra_intent"), 0) : started;
	}

	@Test
	public void contactListAndViewShortcut() throws Exception {
		// Granted before the section opens so its contact query runs with the permission in place.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// com.android.contacts is the contacts authority, so queries on Contacts.CONTENT_URI reach
		// FakeContacts.
		Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
		MainActivity activity = openSection(R.id.menu_shortcut_contact);

		ListView list = activity.findViewById(R.id.list_main);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Ann", list.getAdapter().getItem(0).toString());
		assertEquals("Bob", list.getAdapter().getItem(1).toString());

		// Position 0 is Ann after sorting, so the view intent must carry the lookup URI built from
		// Ann's id 3 and "ann-key".
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = tryShortcut(activity);
		assertEquals(Contacts.getLookupUri(3L, "ann-key"), view.getData());

		// The picked contact survives the argument bundle being parcelled (state restore) with its id.
		Parcel parcel = Parcel.obtain();
		// Writing the bundle into a Parcel and reading it back forces the Contact to be flattened
		// and rebuilt, which an in-memory Bundle copy would not.
		ContactShortcutSegment.createArguments((ContactAdapter.Contact) list.getAdapter().getItem(0)).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Contact's class loader is passed so the Parcelable can be recreated while reading.
		Bundle restored = parcel.readBundle(ContactAdapter.Contact.class.getClassLoader());
		assertEquals(3L, ((ContactAdapter.Contact) restored.getParcelable("arg.contact")).contactId);
	}

	/**
	 * The last row of the parameters list is the add row; its view is built from the adapter
	 * because the list isn't laid out, and its add button opens the parameter dialog that
	 * applyParameter fills.
	 */
	private static void addParameter(Activity activity, String text) {
		ListView parameters = activity.findViewById(R.id.list_parameters);
		View addRow = parameters.getAdapter().getView(parameters.getAdapter().getCount() - 1, null, parameters);
		addRow.findViewById(R.id.button_add).performClick();
		applyParameter(activity, text);
	}

	private static void applyParameter(Activity activity, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is found by its fragment tag and searched through its own window, since its
		// views aren't in the activity's hierarchy.
		View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SegmentDialogMessageParameters"))
				.getDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.editText)).setText(text);
		dialog.findViewById(R.id.button_apply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageShortcutSendsToBothAddressesWithSubject() throws Exception {
		// A mail component accepting plain-text ACTION_SEND is registered so the apps list has an
		// entry to wait for.
		ShadowPackageManager pm = shadowOf(Single.instance.context.getPackageManager());
		ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
		pm.addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(mail, filter);
		MainActivity activity = openSection(R.id.menu_shortcut_message);
		ListView apps = activity.findViewById(R.id.list_apps);
		waitFor(() -> apps.getAdapter().getCount() > 0);

		// Two addresses joined by "; " in the first parameter must become two EXTRA_EMAIL entries,
		// and the second parameter becomes the subject.
		addParameter(activity, "ann@mail.org; bob@mail.org");
		addParameter(activity, "Hello");
		((EditText) activity.findViewById(R.id.edit_message)).setText("Body");
		Intent shortcut = tryShortcut(activity);
		assertEquals("shortcuthelper.intent.action.FORWARD_GENERAL_SHORTCUT", shortcut.getAction());

		// The tried intent is the FORWARD_GENERAL_SHORTCUT wrapper; running it in ShortcutActivity
		// shows the send intent it finally starts.
		ShortcutActivity runner = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
		Intent send = shadowOf(runner).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[]{"ann@mail.org", "bob@mail.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));

		// A subject edited to empty is kept as an empty subject, not dropped.
		ListView parameters = activity.findViewById(R.id.list_parameters);
		// Row 1 is the subject, the second parameter added; clicking it reopens the same dialog to
		// edit it.
		parameters.performItemClick(null, 1, 1);
		applyParameter(activity, "");
		// This try's intent carries the target as a URI string in extra_intentUri, so the subject
		// is read from the parsed target.
		Intent target = Intent.parseUri(tryShortcut(activity).getStringExtra("extra_intentUri"), 0);
		assertEquals("", target.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
