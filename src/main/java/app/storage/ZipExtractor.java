package app.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the entries of a zip archive behind a content or file Uri, either on the caller's
 * thread or on a background task. For each file entry the callback maps the name to a destination
 * path. Entries mapped to null are written to a temporary directory, passed to onFileExtracted and
 * deleted right after. Progress, completion and negative error codes are posted to the main thread
 * through the listener when one is present. Files left behind by a failure, and the emptied temp
 * directory, are removed at the end of run.
 */
public class ZipExtractor implements Runnable {

    private Single host;
    private Uri uri;

    public interface ProgressListener {
        void onProgress(float percent);
        void onComplete();
        void onError(int code);
    }

    public interface ExtractCallback {
        String mapEntryName(String name, boolean directory);
        void onFileExtracted(File file, float percent);
    }

    private ExtractCallback callback;

    private ProgressListener listener;

    public ZipExtractor(Single host, Uri zipUri, ExtractCallback callback) {
        this.host = host;
        uri = zipUri;
        this.callback = callback;
    }

    /**
     * Gives the archive's byte size for progress: the file length for file Uris, otherwise the
     * provider's SIZE column. It falls back to 1 when the size is unknown, so the later division
     * never divides by zero.
     */
    public static long getStreamSize(Uri uri, ContentResolver resolver) {
        if("file".equals(uri.getScheme())) {
            long value = 1;
            if(uri.getPath() != null)
                value = new File(uri.getPath()).length();
            return value;
        }

        Cursor cursor = resolver.query(uri, null, null, null, null);

        long result = 1;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            }
            finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Each notify method returns without posting when there is no listener.
     */
    private void notifyFinished() {
        if (listener == null)
            return;

        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
            @Override
            public void run() { listener.onComplete(); }
        });
    }

    private void notifyProgress(final float progress) {
        if (listener == null)
            return;

        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
            @Override
            public void run() { listener.onProgress(progress); }
        });
    }

    private void notifyError(final int code) {
        if (listener == null)
            return;

        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
            @Override
            public void run() { listener.onError(code); }
        });
    }

    /**
     * true runs on the caller's thread; false hands run to the shared executor.
     */
    public void execute(boolean synchronously) {
        if (synchronously)
            run();
        else
            TaskExecutor.INSTANCE.executeSafely(this);
    }

    @Override
    public void run() {
        ZipInputStream stream;
        File tempDir = null;
        File createdFile = null;
        try {
            ParcelFileDescriptor pfd = host.context.getContentResolver().openFileDescriptor(uri, "r");
            ParcelFileDescriptor.AutoCloseInputStream fileStream =
                    new ParcelFileDescriptor.AutoCloseInputStream(pfd);
            stream = new ZipInputStream(new BufferedInputStream(fileStream));
        }
        catch(FileNotFoundException e) {
            // An open failure reports code -1 and extracts nothing.
            host.logger.logException("Fail to open zip archive with path = " + uri, e);
            notifyError(-1);
            return;
        }

        try {

            byte buffer[] = new byte[8192];

            long streamSize = getStreamSize(uri, host.context.getContentResolver());

            long processedSize = 0;

            ZipEntry entry;

            while ((entry = stream.getNextEntry()) != null) {

                String entryName = entry.getName();

                // mapEntryName is called for directory entries too, though they are then skipped.
                // A null result selects a temporary file.
                String resultName = callback.mapEntryName(entryName, entry.isDirectory());

                if (entry.isDirectory()) continue;

                boolean tempFileNeeded = resultName == null;

                File tempFile;

                if (tempFileNeeded) {
                    // The temp directory is created once, on first need. If that fails, -2 is
                    // reported and the loop stops.
                    if (tempDir == null) {
                        tempDir = new File(host.context.getFilesDir(), "tmpUnzip");
                        if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
                            host.logger.info(this, "Fail to create temp directory for unzip the archive");
                            notifyError(-2);
                            break;
                        }
                    }
                    // Temporary files are named after the last part of the entry name
                    int index = entryName.lastIndexOf(File.separator);
                    // Example: "docs/a.txt" gives the temp file name "a.txt".
                    if(index != -1) entryName = entryName.substring(index+1);
                    tempFile = new File(tempDir, entryName);
                } else {
                    tempFile = new File(resultName);
                }

                try {
                    FileOutputStream outputStream = new FileOutputStream(tempFile);

                    try {
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // copies exactly one entry.
                        while ((len = stream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    }
                    catch (IOException e) {
                        host.logger.logException("Fail to write to file during unzip.", e);
                        notifyError(-4);
                        // The partly written file is kept for deletion after the loop; -4 is
                        // reported and the loop stops.
                        createdFile = tempFile;
                        break;
                    }
                    finally {
                        // Closed on both paths so the file handle is released before any delete.
                        outputStream.close();
                    }

                    // Progress counts compressed bytes against the archive size. Example: entries
                    // of 300 and 500 compressed bytes in a 1000-byte archive report 0.3, then 0.8.
                    processedSize += entry.getCompressedSize();

                    float progress = processedSize * 1F / streamSize;
                    callback.onFileExtracted(tempFile, progress);

                    notifyProgress(progress);

                    if (tempFileNeeded) {
                        // The temp file is removed once the callback has used it. A failed removal
                        // reports -5 and stops the loop.
                        if (!tempFile.delete()) {
                            host.logger.info(this, "Fail to delete temp file during unzip.");
                            notifyError(-5);
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    // An output file that could not be opened or closed is kept for cleanup, and
                    // the rethrown error ends the loop with code -3.
                    createdFile = tempFile;
                    throw e;
                }

            }
            // entry is non-null only after a break, so completion is reported only when every
            // entry was read.
            if(entry == null){
                notifyFinished();
            }

        }
        catch (IOException e) {
            host.logger.logException("Some exception during unzip handling.", e);
            notifyError(-3);
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                host.logger.logException("Fail to close zip file input stream", e);
            }
        }

        // Runs after the stream is closed: the failed output file is deleted first, then the temp
        // directory, which File.delete removes only if it is empty.
        if(createdFile != null && !createdFile.delete())
            host.logger.info(this,"Fail to cleanup the created file during unzip.");

        if(tempDir != null && !tempDir.delete())
            host.logger.info(this,"Fail to cleanup temp directory during unzip.");

    }

}
