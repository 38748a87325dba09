/*
 * Imports icons from an archive in the background: execute starts a ZipExtractor on sourceUri, and
 * each extracted file comes back through onFileExtracted. There it is decoded, scaled to a square
 * of the configured icon size and saved as PNG in galleryDir. importedCount feeds the details
 * text, and the extractor's progress drives the progress bar.
 */
package com.zensavan.shortcuthelper.ui.xor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.zensavan.shortcuthelper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.segment.BackgroundTaskDialog;
import app.storage.ZipExtractor;

public class IconImportTask
        extends BackgroundTaskDialog
                implements ZipExtractor.ExtractCallback {


    private Uri sourceUri;

    /**
     * The path to folder where store imported icons into gallery folder.
     */
    private File galleryDir;

    /**
     * Counts how many icons were successfully imported during the task.
     */
    private int importedCount;

    private int iconSizePx;

    /**
     * @param galleryDir folder that receives the imported icons
     * @param sourceUri  archive with the icons to import
     */
    public IconImportTask(File galleryDir, Uri sourceUri) {
        // 1000 matches the factor that onFileExtracted applies to the extractor's progress.
        super(false, 1000);
        this.galleryDir = galleryDir;
        this.sourceUri = sourceUri;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        this.setTitle(getString(R.string.IconGallery_import_progress_title));
    }

    @Override
    protected CharSequence getDetails() {
        return host.getQuantityString(R.plurals.IconGallery_import_message, importedCount, importedCount);
    }

    @Override
    protected void execute() {
        // mkdirs also returns false when the folder already exists, so the warning is logged only
        // when it is still missing; the import goes on either way.
        if (!galleryDir.mkdirs() && !galleryDir.isDirectory()) {
            host.logger.warn(this, "Fail to create directory for import the icons.");
        }

        ZipExtractor extractor = new ZipExtractor(host, sourceUri, this);

        // The icon size is read before extraction starts because onFileExtracted uses it for every
        // file.
        iconSizePx = host.utils.getIconSize(0);

        extractor.execute(true);
    }

    @Override
    public String mapEntryName(String entryName, boolean isDirectory) {
        return null;
    }

    @Override
    public void onFileExtracted(File file, float progress) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A file that does not decode as an image gives null and is skipped with a warning, but it
        // still advances the progress.
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded != null) {
            Bitmap scaled = host.utils.transformBitmap(
                    new Matrix(), decoded, iconSizePx, iconSizePx, true
            );
            // The decoded bitmap is recycled only when transformBitmap returned a new one, so the
            // bitmap being saved is never recycled.
            if (decoded != scaled) {
                decoded.recycle();
            }

            // The icon keeps its extracted file name, so a gallery icon with the same name is
            // overwritten.
            File destFile = new File(galleryDir, file.getName());

            try {
                FileOutputStream fos = new FileOutputStream(destFile);
                if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    host.logger.warn(this, "Fail to compress " + file + " while import to gallery");
                }
                fos.flush();
                fos.close();
                importedCount += 1;
            } catch (IOException e) {
                host.logger.logException("Exception during import icon files to gallery", e);
            }

        } else {
            host.logger.warn(this, "Fail to decode file for import to icon gallery:" + file);
        }
        // Example: an extractor progress of 0.25 is shown as 250.
        setProgress((int)(progress * 1000));
    }
}
