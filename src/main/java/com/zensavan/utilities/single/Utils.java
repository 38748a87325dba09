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
 * normalizePath on file URIs.
 */
public interface Utils {
    /**
     * Interface fields are implicitly public static final, but any caller can still overwrite the
     * array's elements. Values are opaque ARGB.
     */
    int[] defaultColors = new int[]{
        0xFFFFFFFF, // white
        0xFF000000  // black
    };

    Intent createIntent(String command);
    Drawable getDrawable2(int id);
    int parseColor(String customColor);
    int pickColor(int options, int... customColors);
    void showDialog(Activity activity, String message);
    boolean hasNetwork();
    boolean isPackageInstalled(String packageName);

    float  getScale(int width, int height);
    int    dpToPx(int value);
    int    percentOf(long part, long total);
    int    hashOf(String tag);
    Bitmap transformBitmap(Matrix matrix, Bitmap source, int minTargetWidth, int minTargetHeight, boolean isFilter);

    Bitmap drawableToBitmap(Drawable drawable, int leftPadding, int rightPadding);
    Drawable tintDrawable(Drawable drawable, int color);

    File   getCoverFile(File coverPath);
    String formatDuration(long totalTime, boolean inChapter, String previousTime);
    String normalizePath(String filePath,  boolean createMemberPath);

    void vibrate(long millis);
    void openUrl(Activity caller, String url);
    void openUrl(Activity caller, String url, boolean requestNewTask);
    <T> void runInBackground(FragmentManager fragmentManager, String tag, Callable<T> operator, TaskExecutor.Callback<T> finalizer);

    void setBackgroundRes(View concernedView, int id);
    void setBackground(View concernedView, int alphaValue, Drawable borders);
    void closeQuietly(Closeable stream);
    /**
     * Failures propagate as IOException; EpubCoverLoader.readAll drains the current zip entry
     * through it.
     */
    void copy(InputStream input, OutputStream output) throws IOException;
    void drawCaption(boolean paintShadow, Bitmap canvas, CharSequence caption);

    boolean isDebuggable();
    boolean renameFile(File source, File target);
    boolean deleteFile(File target, boolean stealth);
    boolean isImageFile(String fileName);
    boolean launchReader(String sourcePath, Activity caller, boolean isDebug);
    boolean setFullScreen(boolean full);

    String sanitizeName(String fileName);

    Point getScreenSize();
    void  setOrientation(int orientation);
    int   maxOf(int startValue, int... others);
}
