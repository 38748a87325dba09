/*
 * Drives the collection screens of MainActivity against the shared collections table. Items saved
 * directly through CollectionAccess are browsed in the grid, filtered by a tag, then copied and
 * pasted between groups. Export is refused without a licence, and a zip is imported through the
 * document picker. An item is launched through ShortcutActivity, which also counts executions. Two
 * more tests check that a group shortcut's dialog shows the group's items readably, and that no
 * dialog appears when the shortcut intent has no sample. Clicking a group opens it and
 * onBackPressed returns to its parent, so later grid positions depend on earlier steps.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.ChipView;
import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ShortcutActivity;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.gallery.IconChooserCropTest;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * Each round advances the main looper 200 ms and sleeps 30 ms of real time, so database and
     * file work finishing off the main thread can post its results.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    /**
     * Saves a new item under parent with the given tags. Callers then read item.id and
     * item.globalKey from the returned object, so saveItem is relied on to fill them in.
     */
    private static CollectionItem save(CollectionAccess db, long parent, String name, String intent, CollectionTag... tags) {
        CollectionItem item = new CollectionItem();
        item.parentId = parent;
        item.name = name;
        item.intent = intent;
        db.saveItem(item, new ArrayList<>(Arrays.asList(tags)), true);
        return item;
    }

    /**
     * Joins the adapter's item names with commas in grid order, giving strings such as Mail,Web
     * for the assertions.
     */
    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.append(i > 0 ? "," : "").append(((CollectionItem) grid.getAdapter().getItem(i)).name);
        return names.toString();
    }

    /** Long-presses the grid cell and picks the action of the started multi-select mode. */
    private static void act(GridView grid, int[] positions, int action) throws Exception {
        // The first position is long-pressed through the listener to start the multi-choice action
        // mode, and later positions are added with ordinary clicks. The mode is read from the
        // AbsListView field mChoiceActionMode and its menu action is performed directly.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, positions[0], positions[0]);
        for (int i = 1; i < positions.length; i++) grid.performItemClick(null, positions[i], positions[i]);
        settle(2);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        settle(3);
    }

    private static String tagNames(CollectionAccess db, CollectionItem item) {
        StringBuilder names = new StringBuilder();
        for (CollectionTag tag : db.getItemTags(item.id)) names.append(tag.name).append(';');
        return names.toString();
    }

    /** Creates the launcher shortcut of the open config screen and starts ShortcutActivity with it. */
    private static ShortcutActivity createAndStartShortcut(MainActivity activity, String action) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_create_shortcut);
        settle(3);
        // The created shortcut's intent comes back in the activity result, and its action must
        // match before ShortcutActivity is started with it.
        Intent launcher = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(action, launcher.getAction());
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, launcher).setup().get();
        settle(3);
        return shortcut;
    }

    @Test
    public void collectionsAreBrowsedFilteredCopiedImportedAndLaunched() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        IconChooserCropTest.registerPicker(activity, "org.example.docs",
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        CollectionAccess db = GlobalDbHelper.fromServices(Single.instance).collections;
        CollectionTag daily = new CollectionTag();
        daily.name = "Daily";
        CollectionItem work = save(db, CollectionAccess.ROOT_ID, "Work", null);
        save(db, CollectionAccess.ROOT_ID, "Home", null);
        CollectionItem mail = save(db, work.id, "Mail", "#Intent;action=android.intent.action.SENDTO;end", daily);
        CollectionItem web = save(db, work.id, "Web", "#Intent;action=android.intent.action.VIEW;end");
        CollectionItem call = save(db, CollectionAccess.ROOT_ID, "Call", "#Intent;action=android.intent.action.DIAL;end", daily);
        settle(5);
        activity.menuItemSelected(activity.findViewById(R.id.menu_collection));
        settle(10);
        GridView grid = activity.findViewById(R.id.grid_main);
        // The root holds Work, Home and Call; position 1 is Work, which opens to show its two
        // children.
        assertEquals(3, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        settle(5);
        assertEquals("Mail,Web", names(grid));
        activity.onBackPressed();
        settle(5);
        // After back, the root order is Home,Work,Call, not the save order. Later steps rely on
        // position 0 being Home, 1 Work and 2 Call.
        assertEquals("Home,Work,Call", names(grid));

        shadowOf(activity).clickMenuItem(R.id.action_view);
        settle(3);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's tag entry carries the drawable resource as its view id.
        popup.getContentView().findViewById(R.drawable.ic_action_tags).performClick();
        settle(5);
        Dialog tags = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("UISampleController.FragmentDialogTagsSelector")).getDialog();
        RecyclerView chips = tags.findViewById(R.id.recycler_view);
        // The chips RecyclerView gets no layout pass here, so it is measured and laid out by hand
        // to create its children before the Daily chip is searched.
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 2000);
        for (int i = 0; i < chips.getChildCount(); i++) {
            View chip = chips.getChildAt(i);
            if (chip instanceof ChipView && ((ChipView) chip).getChip().getLabel().equals("Daily")) chip.performClick();
        }
        tags.findViewById(R.id.button_apply).performClick();
        settle(5);
        // Filtering by Daily flattens the hierarchy to the two tagged items, Call and Mail.
        assertEquals("Call,Mail", names(grid));
        // The hierarchy button of the tag setup dialog brings back the grouped root view.
        shadowOf(activity).clickMenuItem(R.id.action_setup_tag);
        settle(3);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("CollectionFlow.DialogsTagsSelector"))
                .getDialog().findViewById(R.id.button_hierarchy).performClick();
        settle(5);
        assertEquals("Home,Work,Call", names(grid));

        // copy both shortcuts of Work into Home
        shadowOf(grid).performItemClick(1);
        settle(5);
        // Inside Work, Mail and Web are selected and copied; back at the root, Home is opened and
        // paste fills it.
        act(grid, new int[] {0, 1}, R.id.action_copy);
        activity.onBackPressed();
        settle(5);
        shadowOf(grid).performItemClick(0);
        settle(5);
        activity.findViewById(R.id.button_paste).performClick();
        settle(10);
        assertEquals("Mail,Web", names(grid));
        HashSet<String> keys = new HashSet<>();
        db.queryOrdered(item -> keys.add(((CollectionItem) item).globalKey), "_id", false);
        // Five saved items plus two pasted copies must give seven distinct global keys, so each
        // copy gets a key of its own.
        assertEquals(7, keys.size());

        // export Work: without a licence the gate refuses and no backup is written
        activity.onBackPressed();
        settle(5);
        // Exporting Work without a licence must show the need-pro dialog and write no
        // backup_collection.zip to the files dir. The action mode is then finished by hand before
        // moving on.
        act(grid, new int[] {1}, R.id.action_export);
        settle(5);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("AdFullScreen.need_pro_dialog"));
        assertFalse(new File(activity.getFilesDir(), "backup_collection.zip").exists());
        ((ActionMode) ReflectionHelpers.getField(grid, "mChoiceActionMode")).finish();
        settle(3);
        // The backup zip is written by hand to the cache dir with one sc_export_collection.xml
        // entry. It holds tag 50 named Daily and three shortcuts: Work at the top, with Mail and
        // Web under it. Mail is tagged 50 and reuses the saved Mail's global key and intent.
        File backup = new File(activity.getCacheDir(), "backup_collection.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry("sc_export_collection.xml"));
            zip.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><tags><element id=\"50\"><name>Daily</name>"
                    + "<icon></icon></element></tags><shortcuts count=\"3\"><element parentId=\"-1\" id=\"1\" tags=\"\" "
                    + "global_key=\"w\"><name>Work</name><description></description><intent></intent><icon></icon></element>"
                    + "<element parentId=\"1\" id=\"2\" tags=\"50\" global_key=\"" + mail.globalKey + "\"><name>Mail</name>"
                    + "<description></description><intent>" + mail.intent + "</intent><icon></icon></element>"
                    + "<element parentId=\"1\" id=\"3\" tags=\"\" global_key=\"x\"><name>Web</name><description></description>"
                    + "<intent>" + web.intent + "</intent><icon></icon></element></shortcuts>").getBytes("UTF-8"));
        }

        // import it under Home through the chooser's system-picker entry
        shadowOf(grid).performItemClick(0);
        settle(5);
        // The import button shows a file list that is laid out by hand. Its second child is the
        // system-picker entry, which must start ACTION_GET_CONTENT.
        activity.findViewById(R.id.fab_button_gallery_import).performClick();
        settle(5);
        RecyclerView files = activity.findViewById(R.id.list_files);
        files.measure(0, 0);
        files.layout(0, 0, 1000, 3000);
        files.getChildAt(1).performClick();
        settle(2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returning the zip's file URI imports it into Home, which then shows the imported Work
        // before the pasted Mail and Web.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        settle(10);
        assertEquals("Work,Mail,Web", names(grid));
        shadowOf(grid).performItemClick(0);
        settle(5);
        assertEquals("Mail,Web", names(grid));
        // Each imported child must keep its original intent and tag names, so the imported Mail
        // still carries Daily.
        for (int i = 0; i < 2; i++) {
            CollectionItem copy = (CollectionItem) grid.getAdapter().getItem(i), orig = i == 0 ? mail : web;
            assertEquals(orig.intent, copy.intent);
            assertEquals(tagNames(db, orig), tagNames(db, copy));
        }

        // a launcher shortcut for Call, started through ShortcutActivity
        activity.onBackPressed();
        // Two backs leave the imported Work and then Home, reaching the root, where position 2 is
        // Call.
        activity.onBackPressed();
        settle(5);
        shadowOf(grid).performItemClick(2);
        settle(5);
        ShortcutActivity shortcut = createAndStartShortcut(activity, "shortcuthelper.intent.action.COLLECTION_ITEM_SHORTCUT");
        // ShortcutActivity must start the DIAL intent stored on Call, and Call's stored
        // executeCount must then read 1.
        assertEquals(Intent.ACTION_DIAL, shadowOf(shortcut).getNextStartedActivity().getAction());
        assertEquals(1, db.findByGlobalKey(call.globalKey).executeCount);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void collectionShortcutDialogShowsTheGroupsItems() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        CollectionAccess db = GlobalDbHelper.fromServices(Single.instance).collections;
        CollectionItem work = save(db, CollectionAccess.ROOT_ID, "Work", null);
        save(db, work.id, "Mail", "#Intent;action=android.intent.action.SENDTO;end");
        save(db, work.id, "Web", "#Intent;action=android.intent.action.VIEW;end");
        settle(5);
        activity.menuItemSelected(activity.findViewById(R.id.menu_collection));
        settle(10);
        shadowOf((GridView) activity.findViewById(R.id.grid_main)).performItemClick(0);
        settle(5);
        activity.findViewById(R.id.fab_button_collection_create_shortcut).performClick();
        settle(5);
        ShortcutActivity shortcut = createAndStartShortcut(activity, "shortcuthelper.intent.action.COLLECTION_SHORTCUT");
        RecyclerView items = ((DialogFragment) shortcut.getFragmentManager().findFragmentByTag(
                "SegmentDialogCollection")).getDialog().findViewById(R.id.recycleView);
        // The dialog's list is measured at exactly 720 px, which is 360dp at the xhdpi factor of
        // 2, and is laid out at its own measured height.
        items.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), 0);
        items.layout(0, 0, 720, items.getMeasuredHeight());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = items.getChildAt(i).findViewById(R.id.text_main);
            // A name counts as shown only when its full text width fits its view, so a truncated
            // label leaves it out of the string.
            if (Layout.getDesiredWidth(name.getText(), name.getPaint()) <= name.getWidth())
                shown.append(name.getText()).append(';');
        }
        assertEquals("Mail;Web;", shown.toString());
    }

    @Test
    public void collectionShortcutWithoutSampleClosesItsDialog() throws Exception {
        // Starting the collection-shortcut action with no extras must leave the
        // SegmentDialogCollection fragment absent after settling.
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent("shortcuthelper.intent.action.COLLECTION_SHORTCUT")).setup().get();
        settle(3);
        assertNull(shortcut.getFragmentManager().findFragmentByTag("SegmentDialogCollection"));
    }
}
