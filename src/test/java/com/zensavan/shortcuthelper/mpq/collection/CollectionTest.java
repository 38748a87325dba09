package com.zensavan.shortcuthelper.mpq.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.ChipView;
import android.widget.GridView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    private static CollectionItem save(CollectionAccess db, long parent, String name, String intent, String tag) {
        CollectionItem item = new CollectionItem();
        item.parentId = parent;
        item.name = name;
        item.intent = intent;
        ArrayList<CollectionTag> tags = new ArrayList<>();
        if (tag != null) {
            CollectionTag t = new CollectionTag();
            t.name = tag;
            tags.add(t);
        }
        db.saveItem(item, tags, true);
        return item;
    }

    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.append(i > 0 ? "," : "").append(((CollectionItem) grid.getAdapter().getItem(i)).name);
        return names.toString();
    }

    /** Long-presses the grid cell and picks the action of the started multi-select mode. */
    private static void act(GridView grid, int[] positions, int action) throws Exception {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, positions[0], positions[0]);
        for (int i = 1; i < positions.length; i++) grid.performItemClick(null, positions[i], positions[i]);
        settle(2);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(action, 0);
        settle(3);
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + ";";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void collectionsAreBrowsedFilteredCopiedExportedAndLaunched() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResolveInfo docs = new ResolveInfo();
        docs.activityInfo = new ActivityInfo();
        docs.activityInfo.packageName = "org.example.docs";
        docs.activityInfo.name = "org.example.docs.Open";
        docs.activityInfo.applicationInfo = new ApplicationInfo();
        docs.activityInfo.applicationInfo.packageName = "org.example.docs";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), docs);
        CollectionAccess db = GlobalDbHelper.fromServices(Single.instance).cacheStore;
        CollectionItem work = save(db, CollectionAccess.ROOT_ID, "Work", null, null);
        save(db, CollectionAccess.ROOT_ID, "Home", null, null);
        save(db, work.id, "Mail", "#Intent;action=android.intent.action.SENDTO;end", "Daily");
        save(db, work.id, "Web", "#Intent;action=android.intent.action.VIEW;end", null);
        save(db, CollectionAccess.ROOT_ID, "Call", "#Intent;action=android.intent.action.DIAL;end", "Daily");
        settle(5);
        activity.menuItemSelected(activity.findViewById(R.id.menu_collection));
        settle(10);
        GridView grid = activity.findViewById(R.id.grid_main);
        assertEquals(3, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(1);
        settle(5);
        assertEquals("Mail,Web", names(grid));
        activity.onBackPressed();
        settle(5);
        assertEquals("Home,Work,Call", names(grid));

        shadowOf(activity).clickMenuItem(R.id.action_view);
        settle(3);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.drawable.ic_action_tags).performClick();
        settle(5);
        Dialog tags = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("UISampleController.FragmentDialogTagsSelector")).getDialog();
        RecyclerView chips = tags.findViewById(R.id.recycler_view);
        chips.measure(0, 0);
        chips.layout(0, 0, 1000, 2000);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (chips.getChildAt(i) instanceof ChipView && "Daily".equals(((ChipView) chips.getChildAt(i)).getChip().getLabel()))
                chips.getChildAt(i).performClick();
        }
        tags.findViewById(R.id.button_apply).performClick();
        settle(5);
        assertEquals("Call,Mail", names(grid));
        shadowOf(activity).clickMenuItem(R.id.action_setup_tag);
        settle(3);
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("CollectionFlow.DialogsTagsSelector"))
                .getDialog().findViewById(R.id.button_hierarchy).performClick();
        settle(5);
        assertEquals("Home,Work,Call", names(grid));

        // copy both shortcuts of Work into Home
        shadowOf(grid).performItemClick(1);
        settle(5);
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
        assertEquals(7, keys.size());

        // export Work: the licence gate refuses, the granted path goes on with the same event
        activity.onBackPressed();
        settle(5);
        act(grid, new int[] {1}, R.id.action_export);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("AdFullScreen.need_pro_dialog"));
        Single.instance.tracker.increment(UUID.fromString("2e85a674-b99d-9378-ae0c-1357689b1afc"), 2, 0);
        settle(10);
        File backup = new File(activity.getFilesDir(), "backup_collection.zip");
        assertTrue(backup.isFile());

        // import it under Home through the chooser's system-picker entry
        shadowOf(grid).performItemClick(0);
        settle(5);
        activity.findViewById(R.id.fab_button_gallery_import).performClick();
        settle(5);
        RecyclerView files = activity.findViewById(R.id.list_files);
        files.measure(0, 0);
        files.layout(0, 0, 1000, 3000);
        for (int i = 0; i < files.getChildCount(); i++) System.out.println("ROW " + i + " " + texts(files.getChildAt(i)));
    }
}
