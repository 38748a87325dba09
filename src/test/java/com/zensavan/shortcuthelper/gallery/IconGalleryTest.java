/*
 * Exercises the icon gallery screen end to end on disk. Creating a collection makes a folder under
 * files/icon_gallery, and importing a cropped picked image writes import_gallery0.png into it.
 * Renaming moves the folder and deleting removes it. Dialogs are found by a fragment tag built
 * from DIALOGS plus a name, filled through findEditText and confirmed with confirm, which settles
 * the looper before and after. Every step expects the new collection at list row 2.
 */
package com.zensavan.shortcuthelper.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IconGalleryTest {
    /**
     * Prefix of the fragment tags under which the gallery list shows its create, rename and
     * deletion dialogs.
     */
    private static final String DIALOGS = "com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.";

    /**
     * Depth-first search returning the first EditText in the hierarchy, or null when there is
     * none; confirm would then fail on setText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the text (if any) into the dialog shown under the tag and presses its positive button. */
    private static void confirm(MainActivity activity, String tag, String text) throws Exception {
        IconChooserCropTest.settle(2);
        // The settle beforehand lets the fragment transaction that shows the dialog commit; a
        // missing tag makes this lookup throw a NullPointerException.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        if (text != null) findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IconChooserCropTest.settle(3);
    }

    private static View row(MainActivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.listView);
        // ListView children exist only for visible rows, so the adapter position is shifted by the
        // first visible position. For position 2 with the list scrolled to the top, this reads
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void collectionIsCreatedFilledRenamedAndDeleted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IconChooserCropTest.registerImagePicker(activity);
        File gallery = new File(activity.getFilesDir(), "icon_gallery");
        activity.menuItemSelected(activity.findViewById(R.id.menu_icons_gallery));
        IconChooserCropTest.settle(5);

        activity.findViewById(R.id.fab_button_gallery_create).performClick();
        confirm(activity, DIALOGS + "createDialog", "Mine");
        assertTrue(new File(gallery, "Mine").isDirectory());

        ListView list = activity.findViewById(R.id.listView);
        // Opens row 2, the collection just created, whose grid holds the import button.
        shadowOf(list).performItemClick(2);
        IconChooserCropTest.settle(5);
        activity.findViewById(R.id.fab_button_gallery_grid_import_gallery).performClick();
        IconChooserCropTest.pickImageAndCrop(activity);
        // The folder must hold exactly one file, named with index 0.
        assertArrayEquals(new String[] {"import_gallery0.png"}, new File(gallery, "Mine").list());

        // Back returns to the collection list, whose row 2 carries the rename and delete buttons.
        activity.onBackPressed();
        IconChooserCropTest.settle(5);
        row(activity, 2, R.id.icon_rename).performClick();
        confirm(activity, DIALOGS + "renameDialog", "Renamed");
        assertTrue(new File(gallery, "Renamed/import_gallery0.png").isFile());

        row(activity, 2, R.id.icon_delete).performClick();
        confirm(activity, DIALOGS + "deletionDialog", null);
        assertFalse(new File(gallery, "Renamed").exists());
    }
}
