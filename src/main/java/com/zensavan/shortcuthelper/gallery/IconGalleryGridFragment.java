/*
 * Shows a grid of icons and lets the user pick, manage or import them. The grid holds either the
 * built-in resource icons from defaultIcons (collection ":app_icons") or the image files in one
 * collection directory, which is the recent-icons folder or a named folder under the gallery
 * directory. initialize picks the mode and directory and hands run() to TaskExecutor, which lists
 * the items off the main thread and posts them to the adapter. In selection mode a tap sends the
 * icon back to the caller; otherwise taps toggle checkboxes, and delete, copy, move and clear-all
 * act through dialogs whose results come back in onConfirmAction, keyed by dialog tag. Imports
 * from the system picker or the file chooser are written as PNG files into collectionDir and
 * appended to the grid. setRootView and onCreateOptionsMenu read adapter and scrollInspector,
 * which are created in onAttached.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.PromoDialogs;
import com.zensavan.shortcuthelper.engine.ShortcutActions;
import com.zensavan.shortcuthelper.ui.xor.FabActivityHelper;
import com.zensavan.shortcuthelper.ui.xor.FileChooserFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.Segment;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class IconGalleryGridFragment extends Segment implements Runnable, CallbackController.ArgsCallback {
    /**
     * Built-in icons shown in ":app_icons" mode, mixing R.mipmap, R.drawable and R.attr ids. Each
     * entry is passed through manager.resources.getResourceId with a context before use, both when
     * drawing a cell and when replying in selection mode.
     */
    private static final int[] defaultIcons = new int[] {
            R.mipmap.ic_launcher,
            R.attr.ic_contact,
            R.drawable.ic_file_shortcut,
            R.drawable.ic_message_shortcut,
            R.drawable.ic_mainmenu_shortcut_transmutation,
            R.attr.ic_themes,
            R.drawable.ic_appshortcut,
            R.attr.ic_settings,
            R.attr.ic_gallery,
            R.attr.ic_icon_gallery_app,
            R.attr.ic_icon_gallery_recent,
            R.attr.ic_icon_gallery_user,
            R.attr.ic_action_help,
            R.attr.ic_action_info,
            R.drawable.ic_action_news,
            R.attr.ic_mark_selection,
            R.drawable.ic_action_playstore,
            R.attr.ic_action_use_wallpaper,
            R.drawable.ic_settings,
            R.attr.ic_plugin,
            R.attr.ic_action_preview,
            R.attr.ic_ex_autobrightness,
            R.attr.ic_ex_bluetooth,
            R.attr.ic_ex_brightness,
            R.attr.ic_ex_ringer,
            R.attr.ic_ex_screenrotate,
            R.attr.ic_ex_switcher,
            R.attr.ic_ex_volume,
            R.attr.ic_ex_wifi,
            R.attr.ic_ex_autosync,
            R.attr.ic_folder_root,
            R.attr.ic_folder_recent,
            R.attr.ic_folder_sdcard,
            R.attr.ic_folder_composite,
            R.attr.ic_fa_folder,
            R.attr.ic_folder_dsstorage,
            R.attr.ic_fa_file,
            R.attr.ic_fa_file_apk,
            R.attr.ic_fa_file_application,
            R.attr.ic_fa_file_archive,
            R.attr.ic_fa_file_audio,
            R.attr.ic_fa_file_disk,
            R.attr.ic_fa_file_djvu,
            R.attr.ic_fa_file_document,
            R.attr.ic_fa_file_fb2,
            R.attr.ic_fa_file_image,
            R.attr.ic_fa_file_video,
            R.attr.ic_fa_file_pdf,
            R.attr.ic_fa_file_presentation,
            R.attr.ic_fa_file_table,
            R.attr.ic_fa_file_text,
            R.attr.ic_fa_file_torrent,
            R.attr.ic_fa_file_epub,
            R.attr.ic_fa_file_mobi
    };
    private GridAdapter adapter;
    private FabActivityHelper scrollInspector;
    private View emptyView;
    /**
     * Set when the fragment was opened as a chooser. Taps then reply to the caller instead of
     * toggling checkboxes. Unlike adapter.selectionActive, it never changes after initialize.
     */
    private boolean selectionMode;
    private boolean appIconsMode;
    private boolean recentIconsMode;
    /**
     * Directory whose files make up the grid and receive imports. It stays null in ":app_icons"
     * mode, and also when no collection name was passed.
     */
    private File collectionDir;
    /**
     * Fixed id put into the file chooser's arguments; onFilePickResult accepts only results
     * carrying it.
     */
    private static final UUID importRequestId = UUID.fromString("a4e69abe-c827-43c0-832f-3f99792c0343");

    /**
     * Fresh per instance and passed to IconChooser.importPickedImage; onPickResult acts only on
     * callbacks whose uuid equals it.
     */
    private UUID galleryPickId = UUID.randomUUID();

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only a normal collection in non-selection mode gets a menu. Delete, copy and move appear
        // only while some cell is checked. Clear-all appears only in recent-icons mode with
        // nothing checked. adapter.setSelectionMode calls refreshOptionsMenu so these flags are
        // re-evaluated whenever the checked state flips.
        if (!appIconsMode && !selectionMode) {
            inflater.inflate(R.menu.icon_gallery_grid, menu);

            boolean selectionActive = adapter.selectionActive;
            menu.findItem(R.id.action_delete).setVisible(selectionActive);
            menu.findItem(R.id.action_copy).setVisible(selectionActive);
            menu.findItem(R.id.action_move).setVisible(selectionActive);
            menu.findItem(R.id.action_clearAll).setVisible(!selectionActive && recentIconsMode);
        }
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);
        // Registers this segment as ShortcutActions' secondary target; onDestroyView clears the
        // registration.
        ShortcutActions.getInstance(host).setSecondaryTarget(this);
        setDefaultClickListeners(new int[] {
            R.id.fab_button_gallery_grid_import, R.id.fab_button_gallery_grid_import_gallery,});

        GridView grid = rootView.findViewById(R.id.grid_main);
        grid.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.group_empty);
        adapter.updateEmptyView();

        FloatingActionMenu menu = findView(R.id.fab_menu);
        menu.setClosedOnTouchOutside(true);

        FloatingActionButton button = findView(R.id.fab_button_gallery_grid_import_gallery);
        // The gallery-pick button gets its image from IconChooser.loadDefaultIcon. When that
        // returns null, the button is removed from the menu entirely.
        Bitmap icon = IconChooser.loadDefaultIcon(host);
        if (icon != null) {
            button.setImageBitmap(icon);
        } else {
            menu.removeMenuButton(button);
        }

        // App-icon, recent-icon and selection modes hide the import menu. Only the normal
        // collection mode hands it to scrollInspector.
        if (appIconsMode || recentIconsMode || selectionMode) {
            menu.setVisibility(View.GONE);
        } else {
            scrollInspector.setFabMenu(menu);
        }
    }

    @Override
    public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 2000, sent by onGalleryPickAction, is
        // consumed. The imported image is expected back through onPickResult, which matches
        // galleryPickId.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        } else if (requestCode == 2000) {
            IconChooser.importPickedImage(manager, data, galleryPickId);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                host.logger.error(this, "ACTION_GALLERY_DELETE");
                showDeleteDialog();
                return true;
            case R.id.action_copy:
                host.logger.error(this, "ACTION_GALLERY_COPY");
                showCopyDialog();
                return true;
            case R.id.action_move:
                host.logger.error(this, "ACTION_GALLERY_MOVE");
                showMoveDialog();
                return true;
            case R.id.action_clearAll:
                // The tag given to show() is the key onConfirmAction uses to run clearAllIcons
                // when the dialog confirms.
                AlertDialogFragment clearDialog = new AlertDialogFragment();
                clearDialog.setMessage(host.getString(R.string.TransmutationShortcut_confirmClearMessage));
                clearDialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Delete));
                clearDialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
                clearDialog.show(manager.getFragmentManager(), "IconGalleryGridConfirmClear");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initialize(Single host, Bundle arguments) {
        super.initialize(host, arguments);

        // Both mode flags are reset first, then at most one is set. Any name other than the two
        // reserved ":" names is treated as a folder under the gallery directory. For example,
        // "Work" becomes <galleryDir>/Work.
        selectionMode = arguments.getBoolean("selection_mode");
        String collectionName = arguments.getString("collection_name");
        recentIconsMode = appIconsMode = false;
        if (collectionName != null) {
            if (":app_icons".equals(collectionName)) {
                appIconsMode = true;
            } else if (":recent_icons".equals(collectionName)) {
                recentIconsMode = true;
                collectionDir = new File(IconGalleryFragment.getRecentIconsDir(host));
            } else {
                collectionDir = new File(new File(IconGalleryFragment.getIconGalleryDir(host)), collectionName);
            }
        }

        // Loads the items in the background via run(); the grid stays empty until the posted
        // setItems runs.
        TaskExecutor.INSTANCE.execute(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cast picks the overload that takes this type, so null clears the target registered
        // in setRootView.
        ShortcutActions.getInstance(host).setSecondaryTarget((IconGalleryGridFragment) null);
        // Dropped so updateEmptyView stops touching a detached view; it checks for null.
        emptyView = null;
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        adapter = new GridAdapter();
        scrollInspector = new FabActivityHelper();

        // scrollInspector is attached as a child segment on the grid view. It later receives the
        // FAB menu in setRootView and is suppressed while cells are checked.
        addChildSegment(scrollInspector,
                "SegmentScrollInspector", R.id.grid_main);
    }

    @Override
    public void run() {
        // Runs on a TaskExecutor thread and only builds a fresh list. The adapter's list is
        // swapped on the main thread through runOnMain, so it is never mutated from this thread.
        final ArrayList<GridItem> items = new ArrayList<>();
        if (appIconsMode) {
            for (int icon : defaultIcons) {
                GridItem newItem = new GridItem();
                newItem.iconResId = icon;
                items.add(newItem);
            }
        } else {
            String collectionAddress = collectionDir.getAbsolutePath() + "/";
            // list() returns null for a missing or unreadable directory, which leaves the grid
            // empty. Files appear in whatever order list() yields.
            String[] fileNames = collectionDir.list();
            if (fileNames != null) {
                for(String filePath : fileNames) {
                    GridItem newItem = new GridItem();
                    newItem.filePath = collectionAddress + filePath;
                    items.add(newItem);
                }
            }
        }

        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
            }
        });
    }

    private void showDeleteDialog() {
        AlertDialogFragment deleteFragment = new AlertDialogFragment();
        deleteFragment.setTitle(
                host.getString(R.string.IconGallery_grid_deleteDialog_title));
        deleteFragment.setMessage(
                host.getString(R.string.IconGallery_grid_deleteDialog_message));
        deleteFragment.setPositiveTitle(
                host.getString(R.string.ALUtilities_gen_Delete));
        deleteFragment.setNegativeTitle(
                host.getString(R.string.ALUtilities_gen_Cancel));

        deleteFragment.show(manager.getFragmentManager(), "SegmentIconGalleryGrid.delete_confirmation");
    }

    private void deleteSelected() {
        // Only items with a file path are deleted from disk. A failed delete is logged, yet
        // removeSelected still drops every checked item from the grid.
        for(GridItem item : adapter.getSelectedItems()) {
            if (item.filePath != null) {
                if (!(new File(item.filePath)).delete()) {
                    host.logger.info(this, "Fail to delete icon with path:" + item.filePath);
                }
            }
        }
        adapter.removeSelected();
    }

    private void clearAllIcons() {
        // Unlike deleteSelected, this walks every item regardless of checked state, then empties
        // the grid.
        for(GridItem item : adapter.items) {
            if (item.filePath != null) {
                if (!(new File(item.filePath)).delete()) {
                    host.logger.info(this, "Fail to delete icon with path:" + item.filePath);
                }
            }
        }
        adapter.clearItems();
    }

    private void showCopyDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(host.getString(R.string.IconGallery_grid_copyDialog_title));
        populateCollectionChooser(dialog);
        dialog.show(manager.getFragmentManager(), "SegmentIconGalleryGrid.copy_alert");
    }

    private void copySelectedTo(String collectionName) {
        ArrayList<GridItem> selection = adapter.getSelectedItems();
        // For example, collection "Work" gives <galleryDir>/Work/<name>. Each target goes through
        // host.utils.getUniqueFile before the copy. Copy failures are logged and do not stop the
        // loop.
        String targetFolder = IconGalleryFragment.getIconGalleryDir(host) + "/" + collectionName;
        for(GridItem item : selection) {
            if (item.filePath != null) {
                File srcFile = new File(item.filePath);
                File trgFile = host.utils.getUniqueFile(new File(targetFolder + "/" + srcFile.getName()));

                if (!host.utils.copyFile(srcFile, trgFile)) {
                    host.logger.info(this, "Fail to copy file " + item.filePath +
                            " to collection " + collectionName);
                }
            }
        }

        // Copying leaves the source grid intact and only unchecks everything.
        adapter.clearSelection();

        // The count is the number of selected items, not the number of successful copies. For
        // example, 3 selected with collection "Work" gives the quantity 3, followed by "Work" as
        // the format arguments.
        MainActivity.showStatusToast(host, true,
                host.getQuantityString(
                        R.plurals.IconGallery_grid_copyToast,
                        selection.size(),
                        selection.size(),
                        collectionName));
    }

    private void populateCollectionChooser(AlertDialogFragment dialog) {
        ArrayList<String> collectionNames = new ArrayList<>();
        File galleryDir = new File(IconGalleryFragment.getIconGalleryDir(host));
        // Every entry of the gallery directory except the current collectionDir is offered. For
        // example, folders A and B while viewing A offer only B. File.equals compares paths, so
        // the two must be built the same way to match.
        File[] collectionDirs = galleryDir.listFiles();
        if (collectionDirs != null) {
            for (File item : collectionDirs) {
                if (!item.equals(collectionDir)) {
                    collectionNames.add(item.getName());
                }
            }
        }

        // With no other collection, the dialog shows a message with only a Close button, so no
        // name can be chosen.
        if (collectionNames.size() == 0) {
            dialog.setMessage(host.getString(R.string.IconGallery_grid_noCollections));
            dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
        } else {
            dialog.setAdapterNames(collectionNames);
            dialog.setIconsResId(R.drawable.ic_icon_gallery_user);
        }
    }

    private void showMoveDialog() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(host.getString(R.string.IconGallery_grid_moveDialog_title));
        populateCollectionChooser(dialog);
        dialog.show(manager.getFragmentManager(), "SegmentIconGalleryGrid.move_alert");
    }

    @ClickCallback(R.id.fab_button_gallery_grid_import)
    public boolean onImportGalleryAction(CallbackController builder) {
        host.logger.error(this, "ACTION_GALLERY_IMPORT");
        // Re-enables the FAB menu, then asks PromoDialogs to check access to the gallery feature
        // before any import proceeds.
        scrollInspector.getFabMenu().setEnabled(true);

        PromoDialogs.from(host).checkFeatureAccess(
                manager.getFragmentManager(),
                IconGalleryFragment.galleryUuid,
                2);
        return true;
    }

    @ClickCallback(R.id.fab_button_gallery_grid_import_gallery)
    public boolean onGalleryPickAction(CallbackController builder) {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");
        try {
            // Request code 2000 is the one dispatchActivityResult consumes. With no app able to
            // handle ACTION_PICK, the user gets a failure toast instead.
            manager.startIntentForResult(pickPhotoIntent, 2000);
        } catch (ActivityNotFoundException e){
            host.logger.warn(this, "Could not find external gallery app.");
            MainActivity.showStatusToast(host, false, host.getString(R.string.ConfigIntent_NoPhotoGallery));
        }
        return true;
    }

    @FragmentCallback("ee6778a2-6cfa-450d-9bb5-d6e44bc10975")
    public boolean onPickResult(CallbackController builder) {
        if (galleryPickId.equals(builder.getUuid())) {
            // The picked image arrives as a Bitmap under "data". A matching callback with no
            // bitmap is still reported as handled.
            Bitmap bitmap = builder.getResultBundle().getParcelable("data");
            if (bitmap != null) {
                addImportedBitmap(bitmap);
            }
            return true;
        }
        return false;
    }

    public void launchImagePicker() {
        // The icon size is only shown to the user in the help message here; importFromUri scales
        // to the same size.
        int iconSize = host.utils.getIconSize(0);
        FragmentBuilder fileDialog = FileChooserFragment.newBuilder(getString(R.string.ALUtilities_select_file));
        fileDialog.putSerializable("param.uuid.objectID", importRequestId);
        fileDialog.putString("hint_message", getString(R.string.IconGallery_import_image_helpToast));
        fileDialog.putString("storage_mime", "image/*");
        fileDialog.putString("help_message",
                host.getFormattedString(R.string.IconGallery_import_image_helpMessage, iconSize));
        // Accepts names without whitespace that end in .bmp, .jpg, .gif or .png,
        // case-insensitively.
        fileDialog.putString("file_pattern", "([^\\s]+(\\.(?i)(bmp|jpg|gif|png))$)");
        fileDialog.addTo(manager.getFragmentManager());
    }

    @FragmentCallback("05d6b6cc-a135-4f1e-bedf-da8b335057f7")
    public boolean onFilePickResult(CallbackController builder) {
        if (importRequestId.equals(builder.getUuid())) {
            // The chooser's key is taken as a content URI string and imported asynchronously.
            importFromUri(builder.getKey());
            return true;
        }
        return false;
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onConfirmAction(CallbackController builder) {
        // "adapter_selected_name" holds the collection chosen in the list built by
        // populateCollectionChooser.
        Bundle arguments = builder.getResultBundle();
        // Each key is the tag passed to show() by the matching dialog method. The first key
        // hasName matches decides the action.
        if (builder.hasName("SegmentIconGalleryGrid.delete_confirmation")) {
            deleteSelected();
            return true;
        } else if (builder.hasName("SegmentIconGalleryGrid.move_alert")) {
            moveSelectedToCollection(arguments.getString("adapter_selected_name"));
            return true;
        } else if (builder.hasName("SegmentIconGalleryGrid.copy_alert")) {
            copySelectedTo(arguments.getString("adapter_selected_name"));
            return true;
        } else if (builder.hasName("IconGalleryGridConfirmClear")) {
            clearAllIcons();
            return true;
        }
        return false;
    }

    private void addImportedBitmap(Bitmap bitmap) {
        // pick the first free "import_galleryN.png" name
        timestampInc:
        for (int i = 0; ;++i) {
            File destinationFile = new File(collectionDir + File.separator + "import_gallery" + i + ".png");
            if (destinationFile.exists()) {
                continue timestampInc;
            }
            saveBitmapToFile(bitmap, destinationFile);
            break;
        }
    }

    private void importFromUri(final String uri) {
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                Uri sourceUri = Uri.parse(uri);
                // The display name is reduced to its last path segment and stripped of its final
                // extension. For example, "photo.jpg" becomes "photo" and is saved as photo0.png,
                // or photo1.png if that exists. A name without a dot is kept whole.
                String fileName = new File(FileChooserFragment.getDisplayName(sourceUri, manager.activity.getContentResolver())).getName();
                int extPosition = fileName.lastIndexOf(".");
                if (extPosition != -1) {
                    fileName = fileName.substring(0, extPosition);
                }
                timestampInc:
                for (int i = 0; ; ++i) {
                    final File destinationFile = new File(collectionDir + File.separator + fileName + i + ".png");
                    if (destinationFile.exists()) {
                        continue timestampInc;
                    }
                    Closeable stream = null;
                    try {
                        // openFileDescriptor throws FileNotFoundException when the URI cannot be
                        // opened; that is logged and nothing is saved.
                        ParcelFileDescriptor pfd = manager.activity.getContentResolver().openFileDescriptor(sourceUri, "r");
                        stream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

                        Bitmap image = BitmapFactory.decodeStream((InputStream)stream);
                        if (image != null) {
                            int size = host.utils.getIconSize(0);
                            // Decoded images are scaled to the square icon size. The original is
                            // recycled only when transformBitmap returned a different bitmap,
                            // since recycling a shared instance would break the scaled result.
                            final Bitmap scaled = host.utils.transformBitmap(new Matrix() ,image, size , size, true);
                            if (image != scaled) {
                                image.recycle();
                            }
                            // The write is posted to the main thread because saveBitmapToFile also
                            // appends to the adapter.
                            TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    saveBitmapToFile(scaled, destinationFile);
                                }
                            });
                        } else {
                            host.logger.info(this, "Fail to decode file for import to icon gallery:" + uri);
                        }
                    } catch (FileNotFoundException e) {
                        host.logger.logException("", e);
                    } finally {
                        host.utils.closeQuietly(stream);
                    }
                    // Exactly one attempt is made for the first free name, whatever its outcome.
                    break;
                }
            }
        });
    }

    private void moveSelectedToCollection(String collection) {
        ArrayList<GridItem> selection = adapter.getSelectedItems();
        String targetFolder = IconGalleryFragment.getIconGalleryDir(host) + "/" + collection;
        for(GridItem item : selection) {
            if (item.filePath != null) {
                File file = new File(item.filePath);
                // Each file is renamed into the target folder under a name from
                // host.utils.getUniqueFile. A failed rename is only logged, but removeSelected
                // still drops every checked item from this grid.
                boolean success = file.renameTo(host.utils.getUniqueFile(new File(targetFolder + "/" + file.getName())));
                if (!success) {
                    host.logger.info(this, "Fail to move file " + item.filePath +
                            " to collection " + collection);
                }
            }
        }
        adapter.removeSelected();
    }

    private void saveBitmapToFile(Bitmap source, File destinationFile) {
        try {
            FileOutputStream out = new FileOutputStream(destinationFile);
            // Quality is ignored for PNG. A false result from compress is logged, but the file is
            // still listed and the success toast still shown.
            if (!source.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                host.logger.info(this, "Fail to compress " + destinationFile + " while import to gallery");
            }
            out.flush();
            out.close();

            // Appends to the adapter, so callers must be on the main thread; importFromUri posts
            // here for that reason.
            GridItem newItem = new GridItem();
            newItem.filePath = destinationFile.getAbsolutePath();
            adapter.addItem(newItem);

            MainActivity.showStatusToast(host, true, host.getString(R.string.IconGallery_grid_import_success));
        } catch (IOException e) {
            host.logger.logException("Exception during import icon files to gallery", e);
        }
    }

    public static FragmentBuilder newInstance(Single host, String collectionName, boolean selectionMode) {
        FragmentBuilder builder = new FragmentBuilder();

        builder.setTag("IconGalleryGrid");
        builder.setSegmentClass(IconGalleryGridFragment.class);
        builder.setMainSegmentName("SegmentIconGalleryGrid");
        builder.setRootLayoutId(R.layout.segment_icon_gallery_grid);

        // The two reserved names get localized titles; any other collection is titled by its
        // folder name. The name and the selection flag travel as arguments that initialize reads
        // back.
        switch (collectionName) {
            case ":app_icons":
                builder.setTitle(host.getString(R.string.IconGallery_appIcons));
                break;
            case ":recent_icons":
                builder.setTitle(host.getString(R.string.IconGallery_recentIcons));
                break;
            default:
                builder.setTitle(collectionName);
                break;
        }
        builder.getParameters().putString("collection_name", collectionName);
        builder.getParameters().putBoolean("selection_mode", selectionMode);
        return builder;
    }

    /**
     * Exactly one source is set per item. filePath is set for collection files; otherwise
     * iconResId names a defaultIcons entry. Code checks filePath != null to tell them apart.
     */
    private static class GridItem {
        public int iconResId;
        public boolean selected;
        public String filePath;
    }

    private class GridAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<GridItem> items = new ArrayList<>();
        /**
         * True while at least one cell is checked. It drives the options menu and suppression of
         * scrollInspector.
         */
        private boolean selectionActive;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every position reports id 0.
            return 0;
        }

        private boolean hasSelection() {
            for(GridItem item : items) {
                if (item.selected) {
                    return true;
                }
            }
            return false;
        }

        private void setSelectionMode(boolean selection) {
            // Acts only on a change, so repeated calls with the same value do not refresh the menu
            // again.
            if (selectionActive != selection) {
                selectionActive = selection;
                scrollInspector.setSuppressed(selectionActive);
                refreshOptionsMenu();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.cell_segment_icon_gallery_grid, parent, false);
            }

            GridItem item = items.get(position);
            // The tag records the position, which onClick uses to find the item. It is rewritten
            // on every bind because recycled views move between positions.
            convertView.setTag(position);
            convertView.setOnClickListener(this);

            ImageView icon = convertView.findViewById(R.id.icon_main);
            if (item.filePath != null) {
                // File icons are decoded in full from disk on every bind, with no cache.
                icon.setImageBitmap(BitmapFactory.decodeFile(item.filePath));
            } else {
                icon.setImageResource(manager.resources.getResourceId(parent.getContext(), item.iconResId));
            }

            CheckBox checkBox = convertView.findViewById(R.id.checkbox_main);
            // Checkboxes are hidden when the fragment is a chooser or shows built-in icons; those
            // modes never have checked items.
            if (selectionMode || appIconsMode) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(item.selected);
            }

            return convertView;
        }

        void removeSelected() {
            // Walks backwards so removing index i does not shift entries not yet visited. Going
            // forward over [x, y] with both checked, removing index 0 moves y to 0 and skips it.
            for(int i = items.size() - 1; i >= 0; --i) {
                if (items.get(i).selected) {
                    items.remove(i);
                }
            }

            notifyDataSetChanged();
            updateEmptyView();
            setSelectionMode(false);
        }

        void clearItems() {
            items.clear();
            notifyDataSetChanged();
            updateEmptyView();
        }

        void clearSelection() {
            for(GridItem item : items) {
                item.selected = false;
            }

            notifyDataSetChanged();
            setSelectionMode(false);
        }

        public void setItems(final ArrayList<GridItem> items) {
            // Takes the list given by run() as its own, replacing the old list rather than copying
            // it, and resets the checked state.
            this.items = items;

            notifyDataSetChanged();
            setSelectionMode(false);
            updateEmptyView();
        }

        void addItem(GridItem item) {
            items.add(item);

            notifyDataSetChanged();
            updateEmptyView();
        }

        ArrayList<GridItem> getSelectedItems() {
            final ArrayList<GridItem> selectedItems = new ArrayList<>();
            for (GridItem item : items) {
                if (item.selected) {
                    selectedItems.add(item);
                }
            }
            return selectedItems;
        }

        void updateEmptyView() {
            if (emptyView != null) {
                // emptyView is cast to TextView and shows a recent-icons-specific message in that
                // mode.
                emptyView.setVisibility((items.size() > 0) ? View.GONE : View.VISIBLE);
                ((TextView)emptyView).setText(recentIconsMode ? R.string.IconGallery_grid_emptyMessage_recentIcons: R.string.IconGallery_grid_emptyMessage);
            }
        }

        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            final GridItem item = items.get(position);
            // In selection mode the chosen icon goes back as a file path title or a resolved
            // resource id. The fragment's own arguments are attached so the receiver can tell
            // which request this answers.
            if (selectionMode) {
                // reply to caller with icon values requested
                CallbackController builder = getCallbackController();
                if (item.filePath != null) {
                    builder.withTitle(item.filePath);
                } else {
                    builder.withValue(manager.resources.getResourceId(v.getContext(), item.iconResId));
                }
                builder.withBundle(arguments);
                builder.dispatch("6f48864b-0bf5-4ce2-b0b5-2357413a8b98");
            } else {
                // The first checked cell turns selection on; unchecking the last one turns it off.
                // Unchecking one of several leaves it on.
                item.selected = !item.selected;
                notifyDataSetChanged();
                if (item.selected) {
                    setSelectionMode(true);
                } else if (!hasSelection()){
                    setSelectionMode(false);
                }
            }
        }
    }
}
