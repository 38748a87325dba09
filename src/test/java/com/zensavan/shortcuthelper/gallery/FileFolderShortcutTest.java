/*
 * Tests file and folder shortcuts on real files in a JUnit temporary folder. Shortcuts are built
 * by starting MainActivity with a share or composite intent and taking the intent a try starts.
 * openViewer replays such an intent in ShortcutActivity and returns the file-picker dialog once
 * its list reaches the expected size. act drives the viewer's rename and delete actions through
 * long press, action button and confirmation dialog, and the files on disk are checked afterwards.
 * The last test calls the sort comparator directly.
 */
package com.zensavan.shortcuthelper.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ShortcutActivity;
import com.zensavan.shortcuthelper.engine.FileSortComparator;
import com.zensavan.shortcuthelper.ui.FileListAdapter;
import com.zensavan.shortcuthelper.view.FileSettingsPopup;
import com.zensavan.utilities.single.Single;

import app.sectionlist.FileEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileFolderShortcutTest {
	/**
	 * TemporaryFolder makes a fresh directory before each test and deletes it after, so folder and
	 * file names never collide across tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by openViewer and read by act, which looks up the action dialogs in this activity, so
	 * act must only run after openViewer.
	 */
	private ShortcutActivity runner;

	private File folder(String name, String... files) throws Exception {
		File dir = tmp.newFolder(name);
		// createNewFile returns false for an existing file, so the assertion also rejects a name
		// listed twice.
		for (String file : files) assertTrue(new File(dir, file).createNewFile());
		return dir;
	}

	/**
	 * Same polling as elsewhere: 300 rounds of idle plus a 10 ms sleep, a final idle, then an
	 * assertion that fails on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The intent a "try" of the current shortcut starts, unwrapped from TRY_INTENT when needed. */
	private static Intent tryShortcut(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_try_shortcut);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return "shortcuthelper.intent.action.TRY_INTENT".equals(started.getAction())
				? Intent.parseUri(started.getStringExtra("extra_intent"), 0) : started;
	}

	/** Runs a shortcut in ShortcutActivity and returns the viewer dialog once it lists count files. */
	private View openViewer(Intent shortcut, int count) throws Exception {
		runner = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The viewer is a dialog fragment found by its tag; its list lives in the dialog's window,
		// not the activity's.
		View viewer = ((DialogFragment) runner.getFragmentManager().findFragmentByTag("SegmentDialogFilePicker"))
				.getDialog().getWindow().getDecorView();
		RecyclerView list = viewer.findViewById(R.id.recycleView);
		waitFor(() -> list.getAdapter().getItemCount() == count);
		return viewer;
	}

	private static List<String> names(View viewer) {
		FileListAdapter adapter = (FileListAdapter) ((RecyclerView) viewer.findViewById(R.id.recycleView)).getAdapter();
		List<String> names = new ArrayList<>();
		// Entries are read through the adapter's selection model and sorted, so the comparison
		// ignores the viewer's own order, e.g. b.pdf, a.txt becomes a.txt, b.pdf.
		for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getSelection().getItem(i).path);
		Collections.sort(names);
		return names;
	}

	private static EditText findEdit(View view) {
		// Depth-first search that returns the first EditText found, so the dialog's input can be
		// reached without its id.
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
			if (edit != null) return edit;
		}
		return null;
	}

	/** Long-presses the named file, presses an action button and confirms its dialog. */
	private void act(View viewer, String name, int button, String dialogTag, String text) {
		RecyclerView list = viewer.findViewById(R.id.recycleView);
		FileListAdapter adapter = (FileListAdapter) list.getAdapter();
		// The list is measured and laid out at 720x1280 by hand because
		// findViewHolderForAdapterPosition returns null for a list that hasn't been laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		// The long press selects the named row, which the action button pressed next then works
		// on.
		list.findViewHolderForAdapterPosition(adapter.indexOfName(name)).itemView.performLongClick();
		viewer.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) runner.getFragmentManager()
				.findFragmentByTag(dialogTag)).getDialog();
		// text is null for dialogs without input, such as the delete confirmation.
		if (text != null) findEdit(dialog.getWindow().getDecorView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void folderShortcutOpensViewerListingItsFiles() throws Exception {
		File docs = folder("docs", "a.txt", "b.pdf");
		// extra_folder set to true makes the shared file URI act as a folder, so the tried
		// shortcut must be an OPEN_FOLDER intent.
		MainActivity activity = start(new Intent(Intent.ACTION_SEND).setData(Uri.fromFile(docs))
				.putExtra("extra_folder", true));
		ListView apps = activity.findViewById(R.id.list_apps);
		waitFor(() -> apps.getAdapter().getCount() > 0);

		Intent shortcut = tryShortcut(activity);
		assertEquals("shortcuthelper.intent.action.OPEN_FOLDER", shortcut.getAction());
		assertEquals(Arrays.asList("a.txt", "b.pdf"), names(openViewer(shortcut, 2)));
	}

	@Test
	public void compositeFolderListsMatchingFilesOfBothFolders() throws Exception {
		File one = folder("one", "a.txt", "b.jpg");
		File two = folder("two", "c.txt", "d.png");
		MainActivity activity = start(new Intent("shortcuthelper.intent.action.INTEGRATE_COMPOSITE")
				.putStringArrayListExtra("extra_composite_data", new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))));
		// A filter is added before the shortcut is tried; the upper-case pattern *.TXT must still
		// match a.txt and c.txt from both folders, while b.jpg and d.png are left out.
		activity.findViewById(R.id.button_add_filter).performClick();
		((Spinner) activity.findViewById(R.id.spinner_filterName)).setSelection(1);
		((EditText) activity.findViewById(R.id.edit_filter_name)).setText("*.TXT");
		((CheckBox) activity.findViewById(R.id.checkbox_directShortcut)).setChecked(true);
		((EditText) activity.findViewById(R.id.edit_shortcut_name)).setText("Texts");

		assertEquals(Arrays.asList("a.txt", "c.txt"), names(openViewer(tryShortcut(activity), 2)));
	}

	@Test
	public void renameAndDeleteChangeTheFilesOnDisk() throws Exception {
		File work = folder("work", "old.txt", "gone.txt");
		// The viewer is opened straight from an OPEN_FOLDER intent carrying extra_filepath,
		// without building a shortcut first.
		View viewer = openViewer(new Intent("shortcuthelper.intent.action.OPEN_FOLDER")
				.putExtra("extra_filepath", work.getPath()), 2);

		act(viewer, "old.txt", R.id.button_action_rename, "SDF_rename_dialog", "new.txt");
		assertTrue(new File(work, "new.txt").exists());
		assertFalse(new File(work, "old.txt").exists());

		act(viewer, "gone.txt", R.id.button_action_delete, "SDF_delete_dialog", null);
		// Unlike the rename above, the delete is polled rather than checked at once.
		waitFor(() -> !new File(work, "gone.txt").exists());
		// The list must show both changes at once: new.txt present, and old.txt and gone.txt
		// absent.
		assertEquals(Collections.singletonList("new.txt"), names(viewer));
	}

	@Test
	public void fileShortcutIntentOpensThatFile() throws Exception {
		File note = new File(folder("notes", "note.txt"), "note.txt");
		// A viewer for text/plain file URIs is registered so the shortcut resolves to an app and
		// the app list has something to show.
		ShadowPackageManager pm = shadowOf(Single.instance.context.getPackageManager());
		ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Open");
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		filter.addDataScheme("file");
		pm.addIntentFilterForActivity(viewer, filter);

		MainActivity activity = start(new Intent(Intent.ACTION_SEND).setDataAndType(Uri.fromFile(note), "text/plain"));
		// The single-file screen uses listView1 for its app list, not list_apps as the folder
		// screen does.
		ListView apps = activity.findViewById(R.id.listView1);
		waitFor(() -> apps.getAdapter().getCount() > 0);

		Intent open = tryShortcut(activity);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(note), open.getData());
		// resolveActivity confirms the shortcut intent reaches the registered viewer component.
		assertEquals(viewer.getClassName(), activity.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}

	@Test
	public void extensionSortWithoutFolderGroupingOrdersBothWaysAlike() {
		// commit writes synchronously, so the FileSettingsPopup built next reads ofp as false from
		// the SortTest preferences.
		Single.instance.context.getSharedPreferences("SortTest", 0).edit().putBoolean("ofp", false).commit();
		FileSortComparator comparator = new FileSortComparator(new FileSettingsPopup(Single.instance, "SortTest", 1));
		FileEntry folder = new FileEntry("/docs/a", true), file = new FileEntry("/docs/b.txt", false);
		// Antisymmetry: the sign of compare(folder, file) must be the negation of compare(file,
		// folder); e.g. if one call gives -1 the other must give 1, and 0 must pair with 0.
		assertEquals(-Integer.signum(comparator.compare(file, folder)), Integer.signum(comparator.compare(folder, file)));
	}
}
