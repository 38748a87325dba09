/*
 * Manages a shortcut's icon button, which the root view itself serves as. The chosen icon comes
 * from three fields with a fixed priority: selectedBitmap, then resourceId, then pickedBitmap.
 * refreshButton, getIcon and buildShortcut all read them in this same order. A click opens a popup
 * of icon sources, and onItemClick sends each item id to its source. Sources include the system
 * image picker (then importPickedImage, then startCrop, then onGalleryResult), the icon gallery
 * (onIconGalleryResult), the theme set picker (onThemeResult) and a file URI resolved through the
 * default loader (report). Every launched screen carries the per-instance requestId, and each
 * callback acts only on results that carry it.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.engine.PromoDialogs;
import com.zensavan.shortcuthelper.engine.ShortcutActions;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ThumbnailProvider;

import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.segment.SegmentHost;
import app.storage.PopupMenu;
import eu.janmuller.android.simplecropimage.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class IconChooser extends Segment implements
        CallbackController.ArgsCallback, View.OnClickListener, PopupMenu.OnItemClickListener,
        ThumbnailProvider.ErrorReporter, PopupWindow.OnDismissListener {

    /**
     * A fixed id passed to the feature access check for the themes item, unlike the random
     * per-instance requestId.
     */
    private static final UUID themeRequestId = UUID.fromString("1cec81d8-2b99-470a-a2e5-0f09d19f7686");
    /**
     * Shared by all instances. Once a picker's icon is cached, or no picker is found and the flag
     * below is set, loadDefaultIcon returns that stored result without querying the package
     * manager again.
     */
    private static Bitmap defaultIcon = null;
    private static boolean defaultIconUnavailable = false;
    /**
     * A new random value is made on every attach and passed to each screen launched from here.
     * Callbacks compare against it, so results meant for other instances, or for an earlier
     * attach, are ignored.
     */
    private UUID requestId;
    /**
     * Name the default loader returns for imageUri; while it is non-null, the popup offers the
     * file item (id 1).
     */
    private String iconPath = null;
    private int iconSize;
    private Bitmap selectedBitmap = null;
    /**
     * -1 means no resource selected. Any other value is resolved through manager.resolveResourceId
     * before use.
     */
    private int resourceId = -1;
    private BitmapSource bitmapSource = null;
    /**
     * The original or preview icon, which has the lowest priority. Popup item 0 clears the two
     * higher fields so this icon shows again.
     */
    private Bitmap pickedBitmap = null;
    private Uri imageUri = null;
    /**
     * Kept so that onDestroyView can dismiss an open popup; onDismiss resets it to null.
     */
    private PopupMenu popup;
    /**
     * Both text ids can be replaced through setPreviewIcon and setBitmapSource when those are
     * given a non-zero id.
     */
    private int useOriginalText = R.string.ConfigIntent_UseOriginal;
    private int fromAppText = R.string.ConfigIntent_FromApplication;

    /**
     * Launch icon select dialog
     */
    private void launchIconGallery() {
        // The request id goes under the same "param.uuid.objectID" key that the crop and theme
        // screens use, so the result passes onIconGalleryResult's uuid check.
        FragmentBuilder fb = IconGalleryFragment.newFragment(host, true);
        fb.putSerializable("param.uuid.objectID", requestId);
        fb.addTo(manager.getFragmentManager());
    }

    private void loadIconFile() {
        // Without a URI this does nothing. If the loader returns a name at once, report loads its
        // bitmap immediately; a null name leaves iconPath null and hides the file item.
        if (imageUri != null) {
            iconPath = host.getDefaultLoader().getNameFor(imageUri, this, this);
            if (iconPath != null) {
                this.report(this, iconPath);
            }
        }
    }

    public static IconChooser find(Segment segment) {
        // Relies on the tag that attach registers the child under.
        return (IconChooser) segment.getChild("IconChooser");
    }

    private void refreshButton() {
        // If all three icon fields are empty, the button keeps whatever image it already had.
        if (rootView != null) {
            final ImageButton button = (ImageButton)rootView;
            if (selectedBitmap != null) {
                button.setImageBitmap(selectedBitmap);
            } else if (resourceId != -1) {
                button.setImageResource(manager.resolveResourceId(resourceId));
            } else if (pickedBitmap != null) {
                button.setImageBitmap(pickedBitmap);
            }
        }
    }

    /**
     * Return icon of the default image pick application
     * @param host context
     * @return application bitmap
     */
    public static Bitmap loadDefaultIcon(Single host) {
        // The loop takes the first activity that can pick an image, but switches to the default
        // resolution when a package matches it. For example, with the list [A, B] and B as the
        // default, it picks A and then replaces it with B. If the default matches no package in
        // the list, A is kept.
        if (defaultIcon != null) {
            return defaultIcon;
        }

        if (defaultIconUnavailable) {
            return null;
        }

        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        ResolveInfo preferredInfo = host.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> infoList = host.context.getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo iconInfo = null;
        for(ResolveInfo info : infoList) {
            if (iconInfo == null) {
                iconInfo = info;
            }
            if (preferredInfo != null && info.activityInfo.packageName.equals(preferredInfo.activityInfo.packageName)) {
                iconInfo = preferredInfo;
            }
        }

        if (iconInfo != null) {
            Drawable icon = iconInfo.loadIcon(host.context.getPackageManager());
            // The icon is rendered as a square whose side is getIconSize(0).
            final int dim = host.utils.getIconSize(0);
            defaultIcon = host.utils.drawableToBitmap(icon, dim, dim);
        } else {
            // Marked unavailable only when no activity can handle the pick intent.
            defaultIconUnavailable = true;
        }
        return defaultIcon;
    }

    public static IconChooser attach(Segment host, int containerId) {
        IconChooser result = new IconChooser();
        host.addChildSegment(result, "IconChooser", containerId);
        return result;
    }

    /**
     * Sets the bitmap and the resource id together. Callers that pass -1 turn off the resource
     * branch, so the bitmap, or the picked bitmap after it, is what shows.
     */
    private void setSelection(int id, Bitmap bitmap) {
        selectedBitmap = bitmap;
        resourceId = id;
        refreshButton();
    }

    /**
     * Procedure of importing image to application files dir
     * @param host context host
     * @param data data field of intent
     * @param token some token to track result
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void importPickedImage(SegmentHost host, Intent data, Serializable token) {
        // The picked content is copied into a fixed temp_photo.jpg in the files directory,
        // replacing the previous copy. The output is closed before the crop starts, so the crop
        // reads a complete file. A null URI is thrown on purpose, and it ends up in the catch
        // along with any I/O failure: the error is logged, a failure toast is shown and no crop
        // starts.
        final Single single = host.host;
        try {
            if (data.getData() != null) {
                final File pickedTemp = new File(single.context.getFilesDir(), "temp_photo.jpg");
                InputStream input = single.context.getContentResolver().openInputStream(data.getData());
                @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
                FileOutputStream output = new FileOutputStream(pickedTemp);
                single.utils.copy(input, output);
                output.close();
                single.utils.closeQuietly(input);

                startCrop(host, Uri.fromFile(pickedTemp), token);
            } else {
                throw new RuntimeException("data.getData == null while pick the image");
            }
        } catch (Exception ex) {
            single.logger.logException("Error while creating temp file for data " + data, ex);
            MainActivity.showStatusToast(single, false, R.string.Global_fail_import_image);
        }
    }


    /**
     * Invokes crop image screen
     *
     * @param caller launcher
     * @param picturePath path of picture
     */
    private static void startCrop(SegmentHost caller, Uri picturePath, Serializable token) {
        // Asks for a 1:1 crop scaled to the icon size; if getIconSize(0) returned 96, the output
        // would be 96×96. The token lets onGalleryResult recognise the result, which it reads from
        // the "data" entry of the result bundle.
        FragmentBuilder builder = CropImageActivity.createFragmentInfo();
        Bundle extra = new Bundle();
        int dim = caller.host.utils.getIconSize(0);

        extra.putParcelable("image-path", picturePath);
        extra.putBoolean("scale", true);
        extra.putBoolean("return-data", true);
        extra.putBoolean("scaleUpIfNeeded", true);

        extra.putInt("aspectX", 1);
        extra.putInt("aspectY", 1);

        extra.putInt("outputX", dim);
        extra.putInt("outputY", dim);

        extra.putSerializable("param.uuid.objectID", token);

        builder.setParameters(extra);
        builder.setTitle(caller.host.getString(R.string.EditIcon_CropImage));
        builder.addTo(caller.activity.getFragmentManager());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // Each attach replaces the id, so results addressed to an earlier attach no longer match.
        requestId = UUID.randomUUID();
        iconSize = host.utils.getIconSize(0);
        // This covers an imageUri that was set through setImageUri before attach.
        loadIconFile();
    }

    /**
     * Clearing both bitmaps lets the resource show, and with pickedBitmap null the popup no longer
     * offers item 0.
     */
    public void setResourceIcon(int resourceID) {
        this.selectedBitmap = null;
        this.pickedBitmap = null;
        resourceId = resourceID;
        refreshButton();
    }

    /**
     * Return selected bitmap
     *
     * @return bitmap
     */
    public Bitmap getIcon() {
        // The resource branch renders a new bitmap through ThemeLoader on every call, at the same
        // size used for crops.
        if (selectedBitmap != null) {
            return selectedBitmap;
        } else if (resourceId != -1) {
            Resources resources = host.context.getResources();
            Drawable drawable = ThemeLoader.from(host).loadDrawable(resources, manager.resolveResourceId(resourceId));
            int dim = host.utils.getIconSize(0);
            return host.utils.drawableToBitmap(drawable, dim, dim);
        } else if (pickedBitmap != null) {
            // not picked yet
            return pickedBitmap;
        } else {
            return null;
        }
    }

    public void openIconSetPicker() {
        FragmentBuilder builder = IconThemesSetFragment.createDescriptor(host);
        builder.putSerializable("param.uuid.objectID", requestId);
        builder.putBoolean("select_mode", true);
        builder.addTo(manager.getFragmentManager());
    }

    @Override
    public void onItemClick(int item_id) {
        // Ids match the popup items built in onClick: 0 restores the original, 1 uses the file, 2
        // uses the external source, 10 opens the icon gallery, 11 checks theme access and 12 opens
        // the system picker.
        switch (item_id) {
            case 1:
                host.logger.error(this, "SELECT_ICON_FROM_FILE");
                // Crops imageUri directly, skipping the import step; the result arrives in
                // onGalleryResult.
                startCrop(manager, imageUri, requestId);
                break;

            case 12:
                host.logger.error(this, "SELECT_ICON_FROM_GALLERY");
                Intent getContentIntent = new Intent(Intent.ACTION_PICK);
                getContentIntent.setType("image/*");
                try {
                    // Request code 1000 is the only code that dispatchActivityResult handles.
                    manager.startIntentForResult(getContentIntent, 1000);
                } catch (ActivityNotFoundException anfe) {
                    host.logger.error(this, "Could not find external gallery app.");
                    MainActivity.showStatusToast(host, false, R.string.ConfigIntent_NoPhotoGallery);
                }
                break;

            case 11:
                host.logger.error(this, "SELECT_ICON_FROM_THEMES");
                PromoDialogs.from(host).checkFeatureAccess(manager.getFragmentManager(), themeRequestId, 0);
                break;

            case 10:
                host.logger.error(this, "SELECT_ICON_FROM_ICON_GALLERY");
                launchIconGallery();
                break;

            case 2:
                host.logger.error(this, "SELECT_ICON_FROM_EXTERNAL_BITMAP_SOURCE");
                // Item 2 appears only when bitmapSource is non-null, so it can be dereferenced
                // here.
                setSelection(-1, bitmapSource.getBitmap());
                break;

            case 0:
                // pickedBitmap is left in place, so it becomes the displayed icon.
                selectedBitmap = null;
                resourceId = -1;
                refreshButton();
                break;
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // resourceId becomes 0 here, but the bitmap is checked first, so a non-null bitmap still
        // takes priority.
        setSelection(0, bitmap);
    }

    /**
     * Result of icon gallery: either a file path or a resource id
     * @param event argument with same uuid
     * @return was event processed
     */
    @FragmentCallback("5563132d-8734-4021-a7e3-2f7202bc8b85")
    public boolean onIconGalleryResult(CallbackController event) {
        // A non-null title is read as a file path. Otherwise the value is unboxed as a resource
        // id. A file that cannot be decoded leaves the selection unchanged, yet the event still
        // counts as handled.
        if (requestId.equals(event.getUuid())) {
            if (event.getTitle() != null) {
                host.logger.error(this, "ACTION_APPLY_ICON_FROM_ICON_GALLERY");
                Bitmap bitmap = BitmapFactory.decodeFile(event.getTitle());
                if (bitmap != null) {
                    setSelection(-1, bitmap);
                } else {
                    host.logger.error(this, "Fail to decode the selected icon from icon gallery");
                }
            } else {
                setSelection((Integer) event.getValue(), null);
            }
            return true;
        }
        return false;
    }

    /**
     * One of buttons were clicked
     *
     * @param v button clicked
     */
    @Override
    public void onClick(View v) {
        // A new popup is built on each click. Item 0 appears only when an original exists and
        // something overrides it. The file item falls back to selectedBitmap if the loader has no
        // bitmap. Item 2 is hidden when the source's bitmap is the same object as the current
        // selection.
        popup = new PopupMenu(v.getContext(), MainPrefsFragment.isDarkTheme(v.getContext()));
        popup.addHeader(host.getString(R.string.ConfigIntent_ChangeIcon));
        if (pickedBitmap != null && (selectedBitmap != null || resourceId != -1)) {
            popup.addBitmapItem(0, pickedBitmap, host.getString(useOriginalText));
        }

        if (iconPath != null) {
            Bitmap bitmap = host.getDefaultLoader().getBitmap(this, iconPath);
            if (bitmap == null) {
                bitmap = selectedBitmap;
            }
            popup.addBitmapItem(1, bitmap, host.getString(R.string.ConfigIntent_UseFile));
        }
        if (bitmapSource != null && bitmapSource.getBitmap() != null && selectedBitmap != bitmapSource.getBitmap()) {
            popup.addBitmapItem(2, bitmapSource.getBitmap(), host.getString(fromAppText));
        }

        popup.addItem(10, manager.resolveResourceId(R.attr.ic_gallery), getString(R.string.ConfigIntent_FromAppSet));
        popup.addItem(11, manager.resolveResourceId(R.attr.ic_themes), getString(R.string.ConfigIntent_FromThemes));
        // This call is made to fill the static cache; the field is read directly just after.
        loadDefaultIcon(host);
        if (defaultIcon != null) {
            popup.addBitmapItem(12, defaultIcon, getString(R.string.ConfigIntent_FromGallery));
        }
        popup.setOnItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.showAsDropDown(v, 0, 0);
    }

    @Override
    public void onDismiss() {
        popup = null;
    }

    /**
     * Uses the same priority as the button. Bitmap icons are also saved as recent icons. A
     * resource icon is sent as this package's name and the full resource name instead of a bitmap.
     * With nothing chosen, only the intent and label are set.
     */
    public BroadcastShortcut buildShortcut(Intent intent, String name) {
        BroadcastShortcut shortcut = new BroadcastShortcut();
        shortcut.intent = intent;
        shortcut.label = name;

        if (selectedBitmap != null) {
            shortcut.bitmap = selectedBitmap;
            IconGalleryFragment.saveRecentIcon(host, selectedBitmap);
        } else if (resourceId != -1) {
            shortcut.packageName = host.context.getPackageName();
            shortcut.resourceName = host.context.getResources().getResourceName(manager.resolveResourceId(resourceId));
        } else if (pickedBitmap != null) {
            shortcut.bitmap = pickedBitmap;
            IconGalleryFragment.saveRecentIcon(host, pickedBitmap);
        }
        return shortcut;
    }

    /**
     * Assign predefined icon
     * @param bitmap bitmap icon
     * @param stringId text id
     */
    public void setPreviewIcon(Bitmap bitmap, int stringId) {
        // Clearing the overrides makes the preview the visible icon; a stringId of 0 keeps the
        // previous text for item 0.
        this.selectedBitmap = null;
        this.resourceId = -1;
        this.pickedBitmap = bitmap;
        if (stringId != 0) {
            useOriginalText = stringId;
        }
        refreshButton();
    }

    public void setDrawableIcon(Drawable drawable, int stringId) {
        // Scaled to iconSize, which is set in onAttached; a call made before attach uses 0.
        setPreviewIcon(host.utils.drawableToBitmap(drawable, iconSize, iconSize), stringId);
    }

    public void setImageUri(Uri imagePath) {
        this.imageUri = imagePath;
        loadIconFile();
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);
        // Registered as the fallback target while the view exists; onDestroyView removes it.
        ShortcutActions.getInstance(host).setFallbackTarget(this);
        refreshButton();
        view.setOnClickListener(this);
    }

    /**
     * Set external bitmap source
     *
     * @param source external source
     * @param fromString string
     */
    public void setBitmapSource(BitmapSource source, int fromString) {
        bitmapSource = source;
        if (fromString != 0) {
            fromAppText = fromString;
        }
    }

    @Override
    public void report(Object sender, String iconPath) {
        this.iconPath = iconPath;
        Bitmap bitmap = host.getDefaultLoader().getBitmap(this, iconPath);
        if (bitmap != null) {
            this.selectedBitmap = bitmap;
            refreshButton();
        }
    }

    /**
     * When have some activity result
     * @param requestCode code
     * @param resultCode result
     * @param data data
     * @return was processed?
     */
    @Override
    public boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are left unhandled; among the OK results, only request 1000
        // is consumed.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }

        switch (requestCode) {
            case 1000:
                importPickedImage(manager, data, requestId);
                return true;
        }

        return false;
    }

    /**
     * When there is some activity result
     * @param p argument with same uuid
     * @return was event procssed
     */
    @FragmentCallback("ee6778a2-6cfa-450d-9bb5-d6e44bc10975")
    public boolean onGalleryResult(CallbackController p) {
        if (requestId.equals(p.getUuid())) {
            host.logger.error(this, "ACTION_APPLY_ICON_FROM_GALLERY");
            // A missing cropped bitmap leaves the selection as it was, but the event is still
            // counted as handled.
            Bitmap cropped = p.getResultBundle().getParcelable("data");
            if (cropped != null) {
                setSelection(-1, cropped);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the fallback target and dismisses any open popup before the base teardown runs.
        ShortcutActions.getInstance(host).setFallbackTarget(null);
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        super.onDestroyView();
    }

    @FragmentCallback("be00e222-bf5b-4822-8673-b14cd029fbf3")
    public boolean onThemeResult(CallbackController caller) {
        if (requestId.equals(caller.getUuid())) {
            Bitmap source = (Bitmap)caller.getValue();
            if (source != null) {
                host.logger.error(this, "ACTION_APPLY_ICON_FROM_THEMES");
                // An identity matrix is used, so the theme bitmap is only fitted to iconSize on
                // each side.
                Matrix matrix = new Matrix();
                setSelection(-1, host.utils.transformBitmap(matrix, source, iconSize, iconSize, true));
            }
            return true;
        }
        return false;
    }

    /**
     * Interface to export bitmap source
     */
    public interface BitmapSource {
        Bitmap getBitmap();
    }
}
