/*
 * Declares app-wide helpers for files, colors, bitmaps, drawables, views, toasts, permissions,
 * intents and background tasks, along with one shared color table.
 */
package com.zensavan.utilities.single;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Helpers reached through Single.utils; EpubCoverLoader uses copy to buffer zip entries and
 * getExtension on file URIs.
 */
public interface Utils {
    /**
     * Opaque white and black in ARGB. As an interface field the array is implicitly public static
     * final, but its elements can still be changed.
     */
    int[] defaultColors = new int[]{
        0xFFFFFFFF, // white
        0xFF000000  // black
    };

    Intent createIntent(String filePath);
    Drawable getDrawable(int id);
    int getFileIconAttr(String path);
    int pickColor(int baseColor, int... colors);
    void openAppDetails(Activity activity, String packageName);
    boolean isLandscape();
    boolean isFirstTime(String key);

    float  getContrast(int color1, int color2);
    int    getIconSize(int paddingId);
    int    compare(long left, long right);
    int    getMimeIconAttr(String mimeType);
    Bitmap transformBitmap(Matrix matrix, Bitmap source, int width, int height, boolean isRect);

    Bitmap drawableToBitmap(Drawable drawable, int width, int height);
    Drawable tintDrawable(Drawable drawable, int color);

    File   getUniqueFile(File file);
    String formatCount(long count, boolean siUnits, String unit);
    /**
     * EpubCoverLoader passes false for lowerCase and then compares the result while ignoring case.
     */
    String getExtension(String path, boolean lowerCase);

    void checkFreeSpace(long unit);
    void openUrl(Activity caller, String packageName);
    void openUrl(Activity caller, String query, boolean appsOnly);
    <T> void runInBackground(FragmentManager fragmentManager, String caption, Callable<T> task, TaskExecutor.Callback<T> callback);

    void scrollIntoView(View view, int delayMs);
    void setBackground(View view, int resId, Drawable drawable);
    void closeQuietly(Closeable stream);
    /**
     * EpubCoverLoader.readAll expects the whole remaining input to be copied, because it parses
     * the buffer as a complete package file.
     */
    void copy(InputStream input, OutputStream output) throws IOException;
    void showIconToast(boolean light, Bitmap icon, CharSequence text);

    boolean isTablet();
    boolean copyFile(File source, File target);
    boolean deleteFile(File target, boolean async);
    boolean isValidFileName(String fileName);
    boolean requestPermission(String permission, Activity caller, boolean always);
    boolean hasDocumentPicker(boolean withTree);

    String getMimeType(String fileName);

    Point getScreenSize();
    void  showToast(int textId);
    int   pickColorRes(int baseColor, int... colorIds);
}
