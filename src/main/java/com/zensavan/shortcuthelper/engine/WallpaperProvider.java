/*
 * Maps a two-segment content URI back to a cached file path through ThemeLoader and opens that
 * file read-only. getUri and openFile share the layout of package name then numeric resource id,
 * so a change to one needs the same change in the other. Only openFile and getType answer; query
 * gives null and the write methods change nothing.
 */
package com.zensavan.shortcuthelper.engine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zensavan.utilities.single.Single;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves, read-only, a theme wallpaper that ThemeLoader.getWallpaperUri has cached:
 * content://AUTHORITY/<package>/<drawable id>.
 */
public class WallpaperProvider extends ContentProvider {
    static final String AUTHORITY = "com.zensavan.shortcuthelper.wallpaper";

    public static Uri getUri(String packageName, int wallpaperResId) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(packageName).appendPath(String.valueOf(wallpaperResId)).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Any other segment count counts as not found; a second segment that is not a number
        // throws NumberFormatException from parseInt instead.
        String path = segments.size() != 2 ? null
                : ThemeLoader.from(Single.instance).getCachePath(segments.get(0), Integer.parseInt(segments.get(1)));

        // A null cache path, as for a wallpaper never cached, is reported as FileNotFoundException
        // naming the URI.
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }

        // The mode argument is ignored and the file always opens read-only.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every wallpaper is reported as JPEG, whatever the cached file holds.
        return "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
