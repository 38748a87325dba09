/*
 * Packs app log files into one zip in the cache directory and serves it through this content
 * provider so it can be shared with an ACTION_SEND intent. A ZipTask is configured through its
 * setters, then receives the log files in onFilesFound, writes the zip and posts itself to the
 * main thread through TaskExecutor. There run builds the share intent around a content URI and
 * passes it, or null on failure, to the listener. openFile serves that single zip for any URI,
 * query reports its name and size, and the write operations change nothing.
 */
package com.zensavan.utilities.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.zensavan.utilities.single.AppLogger;
import com.zensavan.utilities.single.TaskExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.storage.ZipUtils;

public class LogZipper extends ContentProvider {
    /**
     * Receives the share intent, or null if zipping failed.
     */
    public interface IntentListener {
        void onIntentReady(Intent email);
    }

    /**
     * Non-static inner class, so it uses the enclosing provider's context for the zip path; obtain
     * one with createTask.
     */
    public class ZipTask implements AppLogger.FileListCallback, Runnable {
        private String subject;
        private IntentListener listener;
        private String email;
        private String body;
        /**
         * Starts true and takes the result of zipFiles once onFilesFound runs.
         */
        private boolean zipped = true;

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setListener(IntentListener listener) {
            this.listener = listener;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        @Override
        public void onFilesFound(ArrayList<File> logs) {
            // The old archive is removed before the new one is written to the same path.
            File tmp = getZipDir();
            if (tmp.exists()) {
                tmp.delete();
            }
            zipped = ZipUtils.zipFiles(logs, tmp);
            // run reads zipped after this, on the main thread.
            TaskExecutor.INSTANCE.runOnMain(this);
        }
        @Override
        public void run() {
            // listener must be set before run, since both branches call it.
            if (zipped) {
                Uri.Builder uri = new Uri.Builder();
                // The last path segment is a timestamp name ending in _zipped-logs; query returns
                // it as the display name, while openFile ignores it and always opens the same
                // file.
                String out = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + "_zipped-logs";
                uri.scheme("content").authority("com.example.shortcuthelper.logger").appendPath(out);
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_SEND);
                if (email != null) {
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
                }
                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (body != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri.build());
                intent.setType("application/zip");
                // Asks that the receiving app be granted read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                listener.onIntentReady(intent);
            } else {
                listener.onIntentReady(null);
            }
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    /**
     * Set in onCreate, so getInstance returns null until the provider is created.
     */
    private static LogZipper instance;

    public static LogZipper getInstance() {
        return instance;
    }

    private File getZipDir() {
        // Despite the method name, this is the zip file's path, not a directory.
        File tmp = new File(getContext().getCacheDir() + "/" + "zippedLogs");
        return tmp;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Any zip left in the cache is deleted when the provider starts.
        instance = this;
        File tmp = getZipDir();
        if (tmp.exists()) {
            tmp.delete();
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File zipFile = getZipDir();
        return ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri,
                        String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers only for its own authority with no selection and returns null otherwise; the
        // default projection is name and size, and unknown columns get null.
        if ("com.example.shortcuthelper.logger".equals(uri.getAuthority())
                && selection == null) {
            if (projection == null) {
                projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            MatrixCursor.RowBuilder rowEntry = cursor.newRow();
            for (String field : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(field)) {
                    rowEntry.add(uri.getLastPathSegment());
                } else if (OpenableColumns.SIZE.equals(field)) {
                    // Size is the zip's current length, which File.length reports as 0 if the file
                    // is missing.
                    rowEntry.add(getZipDir().length());
                } else {
                    rowEntry.add(null);
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public ZipTask createTask() {
        return new ZipTask();
    }

}
