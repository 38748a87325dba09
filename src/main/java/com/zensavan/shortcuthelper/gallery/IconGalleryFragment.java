/*
 * Lists icon collections as two built-in rows (app icons, recent icons) followed by one row per
 * subdirectory of the gallery folder in the app's internal files directory. Users can create,
 * rename, delete and import collections. Clicking a row opens that collection as a grid segment in
 * the group_config container. Create, rename and delete dialogs are shown under fixed tag names,
 * and onDialogResult routes their results back by those names, using the row position stored with
 * setParam as the parameter. Static helpers build the gallery paths and save bitmaps into a capped
 * recent-icons folder.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.PromoDialogs;
import com.zensavan.shortcuthelper.engine.ShortcutActions;
import com.zensavan.shortcuthelper.ui.xor.FabActivityHelper;
import com.zensavan.shortcuthelper.ui.xor.FileChooserFragment;
import com.zensavan.shortcuthelper.ui.xor.IconImportTask;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ClickCallback;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.storage.ViewHolder;

public class IconGalleryFragment extends Segment
        implements CallbackController.ArgsCallback, AdapterView.OnItemClickListener
{
    /**
     * Passed as the feature key to the promo access check when the import action is chosen.
     */
    static final UUID             galleryUuid = UUID.fromString("7b3bb399-351f-459c-8b7c-7fff6a743a78");
    /**
     * Object ID put on the file chooser request in startImport; onFileSelected acts only on
     * results carrying this ID.
     */
    private static final UUID     importUuid = UUID.fromString("8d7307b2-ea37-4cb7-ba19-d53d28e77972");
    /**
     * True when the layout has a group_config container, so an unselected row's checkmark keeps
     * its space (INVISIBLE) instead of collapsing (GONE).
     */
    private              boolean hasConfigGroup;
    private IconAdapter                   adapter;
    private FabActivityHelper             inspector;
    /**
     * Read from the arguments in onAttached; when true, the FAB menu and the rename and delete
     * buttons are hidden, and the flag is passed on to the grid.
     */
    private boolean                       selectionMode = false;

    /**
     * The "selection_mode" parameter stored here is the value onAttached reads back from the
     * arguments.
     */
    public static FragmentBuilder newFragment(Single host, boolean isSelectionMode)
    {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("IconGallerySelectCollection");
        builder.setSegmentClass(IconGalleryFragment.class);
        builder.setMainSegmentName("IconGallerySelectCollection");
        builder.setRootLayoutId(R.layout.segment_icon_gallery);
        builder.setTitle(host.getString(R.string.IconGallery_title));
        builder.getParameters().putBoolean("selection_mode", isSelectionMode);
        return builder;
    }

    @ClickCallback(R.id.fab_button_gallery_import)
    public boolean onImportIconAction(CallbackController pop)
    {
        host.logger.error(this, "ACTION_IMPORT_TO_ICON_GALLERY");

        FloatingActionMenu menu = findView(R.id.fab_menu_gallery);
        menu.close(true);
        // The menu is closed first, then the feature access check is shown rather than importing
        // at once.
        PromoDialogs.from(host).checkFeatureAccess(manager.getFragmentManager(), galleryUuid, 1);
        return true;
    }

    @FragmentCallback("05d6b6cc-a135-4f1e-bedf-da8b335057f7")
    public boolean onFileSelected(CallbackController pop)
    {
        // The callback can fire for other chooser requests, so only results tagged with importUuid
        // are handled; the key is the chosen content URI string.
        if (importUuid.equals(pop.getUuid()))
        {
            importFile(pop.getKey());
            return true;
        }

        return false;
    }

    @ClickCallback(R.id.fab_button_gallery_create)
    public boolean onCreateIconGalleryAction(CallbackController pop)
    {
        host.logger.error(this, "ACTION_CREATE_ICON_GALLERY");

        FloatingActionMenu menu = findView(R.id.fab_menu_gallery);
        menu.close(true);

        showCreateDialog("");
        return true;
    }

    /**
     * The tag names compared here must match those given to dialog.show in showCreateDialog,
     * showRenameDialog and IconAdapter.onClick. Any other dialog returns false so it can be
     * handled elsewhere.
     */
    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onDialogResult(CallbackController pop)
    {
        Bundle params = pop.getResultBundle();
        if (pop.hasName("com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.deletionDialog"))
        {
            // The row index was stored with setParam when the dialog opened, so it must still
            // point at the same row when the dialog is confirmed.
            int position = (Integer)params.getSerializable("param");

            IconItem item = (IconItem)adapter.getItem(position);
            // The collection directory is deleted before its row is removed, so the list never
            // keeps a row whose folder is gone.
            host.utils.deleteFile(new File(item.path), true);
            adapter.removeItem(position);
        }
        else
        if (pop.hasName("com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.createDialog"))
        {
            String name = params.getString("edit_text");
            // An invalid name has already shown a toast in validateName, and the dialog reopens
            // with the typed text so it can be corrected.
            if (validateName(name))
            {
                // For example, the name "Flags" gives ".../files/icon_gallery/Flags/".
                String path = getIconGalleryDir(host) + name + "/";
                File dir = new File(path);
                // A failed mkdirs is only logged, and the row is still added.
                if (!dir.mkdirs())
                {
                    host.logger.info(this, "Fail to create new directory with" +
                        " path:" + path);
                }

                adapter.addItem(IconAdapter.userIcon, name, path);
                adapter.refresh();
            }
            else showCreateDialog(name);
        }
        else
        if (pop.hasName("com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.renameDialog"))
        {
            int position = (Integer)params.getSerializable("param");
            String name = params.getString("edit_text");
            if (validateName(name))
            {
                IconItem item = (IconItem)adapter.getItem(position);
                File old = new File(item.path);
                // The new path is stored through getAbsolutePath, so it has no trailing slash.
                File renamed = new File(getIconGalleryDir(host) + name + "/");
                // The adapter is updated only when the rename succeeds; on failure the row keeps
                // its old name and path.
                if (!old.renameTo(renamed))
                {
                    host.logger.info(this, "Fail to rename to new filename:" +
                            renamed.getAbsolutePath());
                }
                else adapter.updateItem(position, name, renamed.getAbsolutePath());
            }
            else showRenameDialog(position, name);
        }
        else return false;

        return true;
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();

        // Set by newFragment's parameters.
        selectionMode = arguments.getBoolean("selection_mode");
        adapter = new IconAdapter();
        // Fixed order: app icons at position 0 and recent icons at 1, both with a null path; user
        // collections follow from position 2.
        adapter.addItem(IconAdapter.appIcons, host.getString(R.string.IconGallery_appIcons),
                null);
        adapter.addItem(IconAdapter.recentIcons, host.getString(R.string.IconGallery_recentIcons),
                null);

        File gallery = new File(getIconGalleryDir(host));
        // listFiles returns null when the directory does not exist or cannot be read, as on first
        // launch, leaving only the two built-in rows.
        File[] collections = gallery.listFiles();
        if (collections != null)
        for (File collection : collections)
        {
            // Plain files in the gallery folder are skipped, so only directories count as
            // collections.
            if (collection.isDirectory())
            adapter.addItem(IconAdapter.userIcon, collection.getName(),
                    collection.getAbsolutePath());
        }

        // The helper is attached over the list view; setRootView later hands it the FAB menu
        // unless selection mode is on.
        inspector = new FabActivityHelper();
        addChildSegment(inspector, "SegmentScrollInspector", R.id.listView);
    }

    @Override
    protected void setRootView(View segmentRoot)
    {
        super.setRootView(segmentRoot);

        // Registered here and cleared in onDestroyView, so the two calls stay paired over the
        // view's lifetime.
        ShortcutActions.getInstance(host).setTertiaryTarget(this);
        setDefaultClickListeners(new int[] {
                R.id.fab_button_gallery_create,
                R.id.fab_button_gallery_import });

        ListView list = segmentRoot.findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Computed before the adapter draws rows, since getView reads it for the checkmark
        // visibility.
        hasConfigGroup = findView(R.id.group_config) != null;
        if (isIdAvailable(R.id.group_config))
        {
            // A placeholder info segment fills the container until a collection is chosen.
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(
                    R.string.IconGallery_noCollectionSelection));
        }

        FloatingActionMenu menu = findView(R.id.fab_menu_gallery);
        menu.setClosedOnTouchOutside(true);
        // In selection mode the menu is hidden and never passed to the inspector.
        if (selectionMode) menu.setVisibility(View.GONE);
        else inspector.setFabMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        // Clicking the row that is already selected does nothing, so its grid is not rebuilt.
        if (adapter.getSelectedPosition() != position)
        {
            IconItem     item  = (IconItem)adapter.getItem(position);
            String       key   = item.name;
            // The object ID from this fragment's own arguments is forwarded unchanged to the grid.
            Serializable objID = arguments.getSerializable("param.uuid.objectID");
            // Built-in rows get reserved keys starting with a colon, and user collections are
            // keyed by their name.
            switch (item.type)
            {
                case IconAdapter.appIcons:
                    key = ":app_icons";
                    break;

                case IconAdapter.recentIcons:
                    key = ":recent_icons";
                    break;
            }

            FragmentBuilder fragment = IconGalleryGridFragment.newInstance(host,
                    key, selectionMode);
            fragment.putSerializable("param.uuid.objectID", objID);

            // The checkmark moves only when replaceSegment reports success.
            if (replaceSegment(R.id.group_config, fragment))
                adapter.setSelectedPosition(position);
        }
    }

    public void startImport()
    {
        // The size returned here is inserted into the help message shown by the chooser.
        int maxSize = host.utils.getIconSize(0);
        FragmentBuilder builder = FileChooserFragment.newBuilder(getString(R.string.
                        ALUtilities_select_file));
        builder.putSerializable("param.uuid.objectID", importUuid);
        builder.putString("hint_message", getString(R.string.IconGallery_import_helpToast));
        builder.putString("help_message", host.getFormattedString(R.string.
                IconGallery_import_helpMessage, maxSize));
        builder.putString("storage_mime", "application/zip");
        // Accepts names ending in ".zip" in any letter case, with optional trailing whitespace;
        // for example, "Icons.ZIP" matches.
        builder.putString("file_pattern", ".+\\.[zZ][iI][pP]\\s*");
        builder.addTo(manager.getFragmentManager());
    }

    @FragmentCallback("6f48864b-0bf5-4ce2-b0b5-2357413a8b98")
    public boolean openHelp(CallbackController builder)
    {
        // The event is re-sent under another callback ID, then the calling fragment's manager is
        // closed.
        builder.redispatch("5563132d-8734-4021-a7e3-2f7202bc8b85");
        manager.close(builder.getFragmentManager());
        return true;
    }

    @Override
    public void onDestroyView()
    {
        // Undoes the registration made in setRootView before the view goes away.
        ShortcutActions.getInstance(host).setTertiaryTarget(null);
        super.onDestroyView();
    }

    private void importFile(String key)
    {
        Uri uri = Uri.parse(key);
        ContentResolver resolver = manager.activity.getContentResolver();
        // The display name comes from the content resolver, and its extension is stripped:
        // "Flags.zip" becomes "Flags", while a name with no dot is kept whole.
        String name = FileChooserFragment.getDisplayName(uri, resolver);
        int position = name.lastIndexOf(".");
        if (position != -1) name = name.substring(0, position);

        // append a number until the collection name is unique
        if (adapter.containsName(name))
        {
            String tempName;
            int shift = 1;
            do
            {
                tempName = name + shift;
                ++shift;
            }
            while (adapter.containsName(tempName));

            name = tempName;
        }

        File destination = new File(getIconGalleryDir(host), name);
        // The row is added right after the import task is started.
        new IconImportTask(destination, uri).start(this);
        adapter.addItem(IconAdapter.userIcon, name, destination.getAbsolutePath());
        adapter.refresh();
    }

    /**
     * The given name pre-fills the edit field; the result returns to onDialogResult under the
     * createDialog tag.
     */
    private void showCreateDialog(String name)
    {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(host.getString(R.string.IconGallery_createDialog_title));
        dialog.setMessage(host.getString(R.string.IconGallery_createDialog_message));
        dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Create));
        dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
        dialog.setEditText(name);
        dialog.show(manager.activity.getFragmentManager(),
                "com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.createDialog");
    }

    private void showRenameDialog(int position, String name)
    {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(host.getString(R.string.IconGallery_renameDialog_title));
        IconItem item = (IconItem)adapter.getItem(position);
        dialog.setMessage(host.getFormattedString(R.string.IconGallery_renameDialog_message,
                item.name));
        dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Rename));
        dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
        // The position comes back as "param" in onDialogResult, which reads it to find the row to
        // rename.
        dialog.setParam(position);
        dialog.setEditText(name);
        dialog.show(manager.activity.getFragmentManager(),
                "com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.renameDialog");
    }

    /**
     * Runs two checks in order, and the first failure shows a toast and returns false.
     * containsName compares against every row, so a new name cannot match a built-in row's title
     * either.
     */
    private boolean validateName(String name)
    {
        if (!host.utils.isValidFileName(name))
        {
            MainActivity.showStatusToast(host, false, host.getFormattedString(
                    R.string.IconGallery_toast_invalidFilename, name));
            return false;
        }

        if (adapter.containsName(name))
        {
            MainActivity.showStatusToast(host, false, host.getFormattedString(
                    R.string.IconGallery_toast_nameExist, name));
            return false;
        }

        return true;
    }

    static String getIconGalleryDir(Single host)
    {
        String result = host.context.getFilesDir().getAbsolutePath();
        // Adds a slash only if one is missing. The result ends in a slash so callers can append a
        // collection name directly.
        if (!result.endsWith("/")) result += "/";
        result += "icon_gallery/";
        return result;
    }

    static String getRecentIconsDir(Single host)
    {
        String result = host.context.getFilesDir().getAbsolutePath();
        if (!result.endsWith("/")) result += "/";
        // Unlike the gallery path, this one has no trailing slash; it is only used to build a
        // File.
        result += "icon_gallery_recent";
        return result;
    }

    /**
     * Writes the bitmap as a PNG into the recent-icons folder, creating the folder first; if the
     * folder cannot be created, the method logs and returns without saving.
     */
    static void saveRecentIcon(Single host, Bitmap bitmap)
    {
        File dir = new File(getRecentIconsDir(host));
        if (!dir.exists())
        {
            if (!dir.mkdirs())
            {
                host.logger.error(host, "Fail to create Recent Icons directory");
                return;
            }
        }

        // keep the number of recent icons bounded by dropping the oldest one
        File[] children = dir.listFiles();
        // When more than maxRecentIcons (32) files exist, the single file with the oldest
        // lastModified time is deleted before the new one is written.
        if (children.length > IconAdapter.maxRecentIcons)
        {
            File minFile = children[0];
            long lastModified = minFile.lastModified();
            for (File child : children)
            {
                if (child.lastModified() < lastModified)
                {
                    minFile = child;
                    lastModified = minFile.lastModified();
                }
            }

            if (!minFile.delete())
            {
                host.logger.info(host, "Fail to delete the redundant file:" +
                        minFile);
            }
        }

        // The file name is a timestamp to the second, for example "2_01_05_14_30_00.png" in this
        // pattern's form; it is passed through getUniqueFile before use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String inputName = sdf.format(new Date()) + ".png";
        File iconFile = host.utils.getUniqueFile(new File(dir, inputName));
        try
        {
            FileOutputStream fsm = new FileOutputStream(iconFile);
            // PNG is lossless, so the quality value of 100 does not change the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fsm))
            {
                host.logger.error(host, "Fail to compress some recent" +
                        " icon");
            }

            fsm.close();
        }
        catch (IOException e)
        {
            host.logger.logException("Some exception during save recent icon.", e);
        }
    }

    /**
     * One list row; path is null for the two built-in rows.
     */
    private static class IconItem
    {
        public String name;
        public int    type;
        public String path;
    }

    /**
     * Holds the rows in display order and draws them; a selectedPosition of -1 means no row is
     * selected.
     */
    private class IconAdapter extends BaseAdapter implements View.OnClickListener
    {
        private final ArrayList<IconItem> items = new ArrayList<>();
        private       int                 selectedPosition = -1;

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports ID 0; clicks and buttons work by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent)
        {
            // Recycled views are reused, and ViewHolder looks up their children.
            View result = convertView;
            if (result == null)
            {
                result = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.cell_segment_icon_gallery_list, parent, false);
            }

            IconItem item = items.get(position);

            ViewHolder holder = ViewHolder.obtain(result);

            ImageView iconMain = holder.findView(R.id.icon_main);
            switch (item.type)
            {
                case appIcons:
                    iconMain.setImageResource(manager.resolveResourceId(R.attr.ic_icon_gallery_app));
                    break;

                case recentIcons:
                    iconMain.setImageResource(manager.resolveResourceId(R.attr.ic_icon_gallery_recent));
                    break;

                case userIcon:
                    iconMain.setImageResource(manager.resolveResourceId(R.attr.ic_icon_gallery_user));
                    break;
            }

            TextView textTitle = holder.findView(R.id.text_title);
            textTitle.setText(item.name);

            ImageView buttonDelete = holder.findView(R.id.icon_delete);
            // Delete and rename show only for user collections and only outside selection mode.
            buttonDelete.setVisibility(!selectionMode && item.type == userIcon ?
                    View.VISIBLE : View.GONE);
            // The position tag is reset on every bind, since a recycled view may have held another
            // row.
            buttonDelete.setTag(position);
            buttonDelete.setOnClickListener(this);

            ImageView buttonRename = holder.findView(R.id.icon_rename);
            buttonRename.setTag(position);
            buttonRename.setVisibility(!selectionMode && item.type == userIcon ?
                    View.VISIBLE : View.GONE);
            buttonRename.setOnClickListener(this);

            ImageView iconMark = holder.findView(R.id.icon_mark);
            // The selected row shows its mark; other rows hide it, keeping its space only when
            // hasConfigGroup is true.
            iconMark.setVisibility(position == selectedPosition ? View.VISIBLE :
                    hasConfigGroup ? View.INVISIBLE : View.GONE);

            return result;
        }

        public void refresh()
        {
            notifyDataSetChanged();
        }

        void setSelectedPosition(int position)
        {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        int getSelectedPosition()
        {
            return selectedPosition;
        }

        void removeItem(int position)
        {
            items.remove(position);
            notifyDataSetChanged();
        }

        void updateItem(int position, String name, String path)
        {
            IconItem item = items.get(position);
            item.name = name;
            item.path = path;
            notifyDataSetChanged();
        }

        /**
         * Does not notify the list; callers call refresh afterwards when the list is already
         * shown.
         */
        void addItem(int type, String name, String path)
        {
            IconItem item = new IconItem();
            item.type = type;
            item.name = name;
            item.path = path;
            items.add(item);
        }

        boolean containsName(String key)
        {
            for (IconItem item : items)
            {
                // Exact, case-sensitive comparison, so "flags" and "Flags" count as different
                // names.
                if (item.name.equals(key)) return true;
            }

            return false;
        }

        @Override
        public void onClick(View v)
        {
            // The position is read from the tag set in getView.
            int position = (Integer)v.getTag();
            IconItem item = items.get(position);
            switch (v.getId())
            {
                case R.id.icon_delete:
                    host.logger.error(this, "ACTION_DELETE_ICON_GALLERY");

                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitle(host.getString(R.string.IconGallery_deleteDialog_title));
                    dialog.setMessage(host.getFormattedString(R.string.IconGallery_deleteDialog_message,
                            item.name));
                    dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Delete));
                    dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
                    // The position is stored on the dialog and read back as "param" by
                    // onDialogResult's deletion branch.
                    dialog.setParam(position);
                    dialog.show(manager.activity.getFragmentManager(),
                            "com.zensavan.shortcuthelper.segments.SegmentIconGalleryList.deletionDialog");
                    break;

                case R.id.icon_rename:
                    host.logger.error(this, "ACTION_RENAME_ICON_GALLERY");
                    showRenameDialog(position, item.name);
                    break;
            }
        }

        /**
         * Row type constants; maxRecentIcons is the file cap used by saveRecentIcon.
         */
        public static final int appIcons = 0;
        public static final int recentIcons = 1;
        public static final int userIcon = 2;
        public static final int maxRecentIcons = 32;
    }
}
