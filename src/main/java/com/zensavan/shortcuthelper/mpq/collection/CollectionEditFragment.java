/*
 * Creates a new collection or edits an existing one, covering name, description, icon and tags. A
 * "collection_for_edit" id turns on editing. The item is then loaded in two steps through
 * TaskExecutor: step 0 queries the database and step 1, posted to the main thread, fills the icon,
 * the default tag icon and the fields. The menu action checks the name, builds an item if none was
 * loaded, saves it with the selected tags and calls refreshParent. fillFields is called from both
 * setRootView and step 1 because either may finish first.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.storage.BitmapScaler;
import app.segment.FragmentBuilder;
import app.segment.Segment;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.gallery.IconChooser;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

public class CollectionEditFragment extends Segment implements TaskExecutor.Callback<Integer>
{
    /**
     * -2 when no id was passed, which marks a new collection.
     */
    private long collectionId;

    /**
     * Stays null until step 0 finds the item or a save creates one; a failed lookup also leaves it
     * null.
     */
    private CollectionAccess.CollectionItem collectionItem;
    /**
     * Chooses the Save or Create menu label, where tags come from, and whether saveItem inserts.
     */
    private boolean editing;

    /**
     * Calls setBackPressHandler while this segment is active; otherwise, if the main segment is a
     * CollectionEditor, asks it to update its config hint.
     */
    private void refreshParent()
    {
        if (isActive())
        {
            setBackPressHandler();
        }
        else
        {
            final Segment wasOnTop = manager.getMainSegment();
            if (wasOnTop instanceof CollectionEditor)
            {
                ((CollectionEditor)(wasOnTop)).updateConfigHint();
            }
        }
    }

    private void fillFields()
    {
        // Does nothing until both the view and the item exist; whichever arrives second fills the
        // fields.
        if (rootView == null || collectionItem == null) return;

        EditText widget = findView(R.id.edit_shortcut_name);
        widget.setText(collectionItem.name);

        widget = findView(R.id.edit_description);
        widget.setText(collectionItem.description);
    }

    public static FragmentBuilder createCollectionConfig(Single single, boolean isNew)
    {
        FragmentBuilder b = new FragmentBuilder();
        b.setTag("SegmentSubCollection");
        b.setSegmentClass(CollectionEditFragment.class);
        b.setMainSegmentName("SegmentSubCollection");
        b.setRootLayoutId(R.layout.segment_collection_new_collection);
        b.setTitle(isNew
                ? single.getString(R.string.CollectionEditor_newCollection)
                : single.getString(R.string.CollectionEditor_editCollection));
        return b;
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();

        // -2 is the "absent" sentinel, so an id of -1 or 0 still counts as editing.
        collectionId = arguments.getLong("collection_for_edit", -2);
        if (collectionId != -2)
        {
            editing = true;
            TaskExecutor.INSTANCE.executeCallback(this, 0);
        }

        final IconChooser iconChooser = IconChooser.attach(this, R.id.imagebutton_icon);
        final TagsEditor tagsEditor = TagsEditor.attachTagsManager(this, R.id.collection_tags);

        if (! editing)
        {
            // New collection: default collection icon, initial tag 8 and a 0.8-scaled default tag
            // icon. When editing, the default icon is set later in step 1 from the loaded icon.
            iconChooser.setResourceIcon(R.attr.ic_collection);
            tagsEditor.setInitialTagId(8);

            BitmapScaler scaler = new BitmapScaler(host.context);
            scaler.setIcon(R.drawable.ic_collection);
            scaler.setScale(0.8f);
            final Bitmap defaultIcon = scaler.build();
            tagsEditor.setDefaultIcon(defaultIcon);
        }
        else
        {
            tagsEditor.setCollectionId(collectionId);
        }

        tagsEditor.requestLoad();
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        final int res = editing ? R.string.ALUtilities_gen_Save : R.string.ALUtilities_gen_Create;
        // 5 combines SHOW_AS_ACTION_IF_ROOM (1) and SHOW_AS_ACTION_WITH_TEXT (4).
        menu.add(0, R.id.action_add_to_collection, 0, res)
                .setIcon(editing ? R.drawable.ic_action_save : R.drawable.ic_action_add)
                .setShowAsAction(5);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add_to_collection)
        {
            final String name = getInputText(R.id.edit_shortcut_name);

            // An empty name only shows a warning and saves nothing; the event is still consumed.
            if (name.length() == 0)
            {
                MainActivity.showStatusToast(host, false, R.string.CollectionEditor_emptyCollectionNameWarning);
            }
            else
            {
                // Reached for a new collection or a failed lookup; the parent comes from
                // "parent_collection", or 0 if that key is absent.
                if (collectionItem == null)
                {
                    collectionItem = new CollectionAccess.CollectionItem();
                    collectionItem.parentId = arguments.getLong("parent_collection");
                }

                collectionItem.timeChange = System.currentTimeMillis();
                collectionItem.name = getInputText(R.id.edit_shortcut_name);
                collectionItem.description = getInputText(R.id.edit_description);
                collectionItem.icon = IconChooser.find(this).getIcon();

                CollectionAccess access = GlobalDbHelper.fromServices(host).collections;
                TagsEditor tagsEditor = TagsEditor.findTagsManager(this);
                // !editing is true for a new item, matching the insert flag
                // CollectionChooserFragment passes.
                access.saveItem(collectionItem, tagsEditor.getSelectedTags(), ! editing);

                refreshParent();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setRootView(View newRoot)
    {
        super.setRootView(newRoot);

        fillFields();
    }

    @Override
    public void accept(Integer aInteger)
    {
        // Step 0 loads by id and posts step 1 with postOnMain. In step 1 a missing item goes to
        // refreshParent; a found item sets the icon preview, the scaled default tag icon and the
        // fields.
        switch (aInteger)
        {
            case 0:
                collectionItem =
                        GlobalDbHelper.fromServices(host).collections.findById(collectionId);
                TaskExecutor.INSTANCE.postOnMain(this, 1);
                break;

            case 1:
                if (collectionItem == null)
                {
                    refreshParent();
                }
                else
                {
                    IconChooser.find(this).setPreviewIcon(collectionItem.icon, 0);
                    TagsEditor tagsEditor = TagsEditor.findTagsManager(this);

                    BitmapScaler scaler = new BitmapScaler(host.context);
                    scaler.setBitmap(collectionItem.icon);
                    scaler.setScale(0.8f);
                    final Bitmap defaultIcon = scaler.build();
                    tagsEditor.setDefaultIcon(defaultIcon);
                    fillFields();
                }

                break;
        }
    }
}
