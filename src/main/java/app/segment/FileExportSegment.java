/*
 * Exports a file either by sharing a content URI through ACTION_SEND or by copying a local File
 * into a document the user creates through the Storage Access Framework. Callers set the URI, the
 * File and the MIME type first, then call export. export registers this object as a child of the
 * given segment under a random UUID and picks a path: sharing only, below KitKat or when no File
 * is set; a two-row choice dialog when both are set; or document creation when only the File is
 * set. The dialog callbacks and the activity result for request code 4000 finish the work, and
 * shareFile, the activity-result handler and the cancel callback each remove this child from its
 * parent by that UUID.
 */
package app.segment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.dialog.AlertDialogFragment;
import app.storage.BitmapScaler;
import app.storage.ThemeAttrCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class FileExportSegment extends Segment implements CallbackController.ArgsCallback {
    /**
     * Segment passed to export; the child entry named requestId is removed from it when the export
     * ends.
     */
    private Segment parentSegment;
    private File file;
    /**
     * Random UUID string used as this segment's child name inside parentSegment, so several
     * exports can be attached at once without name clashes.
     */
    private String requestId;
    private Uri fileUri;
    private String mimeType;
    private String fileName;

    /**
     * iconId is drawn only as an overlay on the second row's icon.
     */
    private void showExportDialog(int iconId) {
        // With neither source set there is nothing to export, so this fails fast with an unchecked
        // exception.
        if (file == null && fileUri == null) {
            throw new RuntimeException("At least you should provide fileUri or filePath for export some file");
        }

        // ACTION_CREATE_DOCUMENT needs API 19, and without a File there is nothing to copy into a
        // created document, so sharing the URI is the only option left.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || file == null) {
            if (fileUri == null) {
                throw new RuntimeException("We could not save the file on Android < 19 since fileUri is not provided");
            }
            shareFile();
        } else if (fileUri != null) {
            AlertDialogFragment listDialog = new AlertDialogFragment();

            listDialog.setTitle(getString(StringIds.ALUtilities_DStorage_selectSaveOption));
            ArrayList<String> list = new ArrayList<>();
            list.add(getString(StringIds.ALUtilities_DStorage_sendExternal));
            list.add(getString(StringIds.ALUtilities_DStorage_saveDocument));
            listDialog.setAdapterNames(list);
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            ThemeAttrCache attrCache = new ThemeAttrCache();
            // One scaler builds both icons; the second build follows only a setOverlayId call, so
            // it differs from the first by the overlay alone.
            BitmapScaler scaler = new BitmapScaler(manager.activity);
            scaler.setIcon(DrawableIds.util_action_share);
            scaler.setColor(attrCache.getColor(manager.activity, AttrIds.mainThemeColor));
            scaler.setScale(0.5f);
            bitmaps.add(scaler.build());
            scaler.setOverlayId(iconId);
            bitmaps.add(scaler.build());
            listDialog.setAdapterBitmaps(bitmaps);
            // The tag save_file_dialog is what both @FragmentCallback methods match with hasName.
            listDialog.show(manager.getFragmentManager(), "save_file_dialog");
        } else {
            // Reached only on KitKat or later with a File but no URI.
            launchCreateDocument();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void launchCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        manager.startIntentForResult(intent, 4000);
    }

    /**
     * Grants the receiver read access to fileUri, then detaches this segment at once without
     * waiting for the share target. If there is no manager or activity nothing is launched, but
     * the segment is still removed.
     */
    private void shareFile() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType(mimeType);
        if (manager != null && manager.activity != null) {
            manager.activity.startActivity(shareIntent);
        }
        parentSegment.removeChildSegment(requestId, null);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onSaveOptionChosen(CallbackController helper) {
        // Only results from the dialog tagged save_file_dialog are handled; the returned flag
        // reports whether this callback consumed the result.
        boolean done = helper.hasName("save_file_dialog");
        if (done) {
            Bundle arguments = helper.getResultBundle();
            int pos = arguments.getInt("adapter_selected_pos");
            // Positions follow the order the rows were added in showExportDialog. Any other
            // position does nothing and leaves this segment attached.
            if (pos == 0) {
                shareFile();
            } else if (pos == 1) {
                launchCreateDocument();
            }
        }
        return done;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    /**
     * The file name becomes the default document title only when no name has been set yet; file
     * must not be null while fileName is still null, since getName is called on it.
     */
    public void setFile(File file) {
        this.file = file;
        if (fileName == null) {
            fileName = file.getName();
        }
    }

    /**
     * Must run after the setters, because showExportDialog reads the fields immediately. If the
     * parent has a root view, the View overload attaches this segment at once with a null view and
     * calls onStart; otherwise it is only registered with container id 0.
     */
    public void export(Segment activeSegment, int icon) {
        parentSegment = activeSegment;
        requestId = UUID.randomUUID().toString();
        if (activeSegment.rootView != null) {
            activeSegment.addChildSegment(this, requestId, (android.view.View) null);
        } else {
            activeSegment.addChildSegment(this, requestId, 0);
        }
        showExportDialog(icon);
    }

    @Override
    protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent intent) {
        // 4000 is the code launchCreateDocument uses; any other code goes to the base class, which
        // offers it to the children.
        if (requestCode == 4000) {
            if (resultCode == Activity.RESULT_OK) {
                Uri document = intent.getData();

                if (document != null) {
                    try {
                        ContentResolver resolver = manager.activity.getContentResolver();
                        // begin write operation
                        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(document, "rwt");
                        // Mode "rwt" opens for read-write and truncates, so an existing document
                        // is overwritten rather than appended to; a null descriptor is only
                        // logged.
                        if (descriptor != null) {
                            writeToDescriptor(descriptor);
                        } else {
                            host.logger.info(this, "OpenFileDescriptor returns null");
                        }
                    } catch (FileNotFoundException e) {
                        host.logger.logException("Fail to save file", e);
                    }
                } else {
                    host.logger.info(this, "Access framework provides empty URI");
                }
            }

            // Runs after success, cancellation and failure alike, so the segment is detached
            // however the picker ended.
            parentSegment.removeChildSegment(requestId, null);

            return true;
        } else {
            return super.dispatchActivityResult(requestCode, resultCode, intent);
        }
    }

    private void writeToDescriptor(ParcelFileDescriptor descriptor) {
        // AutoCloseOutputStream closes the descriptor when the stream is closed, so closing
        // outputStream in the finally block also releases the descriptor.
        OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
        FileInputStream inputStream = null;

        try {
            // The copy reads from the local File, which is why document creation is offered only
            // when a File is set; copy errors are logged, not rethrown.
            inputStream = new FileInputStream(file);
            host.utils.copy(inputStream, outputStream);
        } catch (IOException e) {
            host.logger.logException("Something wrong while export the file", e);
        } finally {
            host.utils.closeQuietly(outputStream);
            host.utils.closeQuietly(inputStream);
        }
    }

    @FragmentCallback("33cdd97f-26d5-4b3a-a699-4353eaf25c52")
    public boolean onSaveDialogCancelled(CallbackController helper) {
        // Same tag check as the choice callback; cancelling the dialog detaches this segment with
        // nothing exported.
        boolean done = helper.hasName("save_file_dialog");
        if (done) {
            parentSegment.removeChildSegment(requestId, null);
        }
        return done;
    }
}
