/*
 * Implements the Utils helpers for one Single host: guessing MIME types and file-type icons,
 * choosing the most readable color by contrast, scaling and cropping bitmaps, copying, deleting
 * and uniquely naming files, launching store, settings and viewer intents, and showing toasts and
 * a progress dialog around background work. Every method that needs a Context, preferences,
 * strings or a logger reaches them through the shared host field, and two lazily filled fields
 * cache the MIME-to-icon table and the tablet flag. The static create picks a subclass by SDK
 * level, highest level first. Several methods chain: getFileIconAttr uses getMimeType and then
 * getMimeIconAttr, pickColorRes uses pickColor, which uses getContrast, which uses luminance, and
 * checkFreeSpace uses getFreeSpaceUnits.
 */
package com.zensavan.utilities.single;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.ProgressDialogFragment;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.Callable;

public class StorageBase implements Utils {

    /**
     * Gives access to the Context, preferences, logger and string lookups used throughout; it is
     * protected so subclasses share the same host.
     */
    protected Single host;
    /**
     * Stays null until isTablet first reads the string resource, then holds the answer for the
     * life of this instance.
     */
    private Boolean cachedTablet;
    /**
     * Built on first use by getMimeIconAttr, so no instance pays for the table until an icon is
     * actually asked for.
     */
    private Hashtable<String, Integer> mimeIconMap;

    /**
     * The constructor is package-private, so code outside this package gets an instance through
     * create.
     */
    StorageBase(Single host) {
        this.host = host;
    }

    /**
     * Exact MIME types that get a more specific icon than their top-level family; any type not
     * listed here falls through to the family rules in getMimeIconAttr.
     */
    private void fillMimeIcons() {
        mimeIconMap = new Hashtable<>();
        mimeIconMap.put("application/pdf", AttrIds.ic_fa_file_pdf);
        mimeIconMap.put("application/vnd.android.package-archive", AttrIds.ic_fa_file_apk);
        mimeIconMap.put("application/rar", AttrIds.ic_fa_file_archive);
        mimeIconMap.put("application/zip", AttrIds.ic_fa_file_archive);
        mimeIconMap.put("application/x-gtar", AttrIds.ic_fa_file_archive);
        mimeIconMap.put("application/7z", AttrIds.ic_fa_file_archive);
        mimeIconMap.put("application/x-tar", AttrIds.ic_fa_file_archive);
        mimeIconMap.put("application/vnd.oasis.opendocument.spreadsheet", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.oasis.opendocument.spreadsheet-template", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.ms-excel", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.stardivision.calc", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.stardivision.math", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.sun.xml.calc", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.sun.xml.calc.template", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.sun.xml.math", AttrIds.ic_fa_file_table);
        mimeIconMap.put("application/vnd.oasis.opendocument.graphics", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.oasis.opendocument.graphics-template", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.oasis.opendocument.image", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.ms-powerpoint", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.template", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.stardivision.draw", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.stardivision.impress", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.sun.xml.draw", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.sun.xml.draw.template", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.sun.xml.impress", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.sun.xml.impress.template", AttrIds.ic_fa_file_presentation);
        mimeIconMap.put("application/vnd.oasis.opendocument.text", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.oasis.opendocument.text-master", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.oasis.opendocument.text-template", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.oasis.opendocument.text-web", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/msword", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.stardivision.writer", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.stardivision.writer-global", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.sun.xml.writer", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.sun.xml.writer.global", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/vnd.sun.xml.writer.template", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/x-abiword", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/x-kword", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/x-latex", AttrIds.ic_fa_file_document);
        mimeIconMap.put("application/x-apple-diskimage", AttrIds.ic_fa_file_disk);
        mimeIconMap.put("application/x-iso9660-image", AttrIds.ic_fa_file_disk);
        mimeIconMap.put("application/x-bittorrent", AttrIds.ic_fa_file_torrent);
        mimeIconMap.put("image/vnd.djvu", AttrIds.ic_fa_file_djvu);
        mimeIconMap.put("application/fb2", AttrIds.ic_fa_file_fb2);
        mimeIconMap.put("application/x-fictionbook", AttrIds.ic_fa_file_fb2);
        mimeIconMap.put("application/epub+zip", AttrIds.ic_fa_file_epub);
        mimeIconMap.put("application/x-mobipocket-ebook", AttrIds.ic_fa_file_mobi);
        mimeIconMap.put("application/x-chm", AttrIds.ic_fa_file_document);
    }

    /**
     * Tests the SDK from newest to oldest and returns the first match, so a device on N_MR1 or
     * later always gets VectorIconRounder and only devices below JELLY_BEAN_MR2 get a plain
     * StorageBase.
     */
    public static StorageBase create(Single context) {
        final int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.N_MR1) {
            return new VectorIconRounder(context);
        }
        if (sdk >= Build.VERSION_CODES.M) {
            return new PermissionRequester(context);
        }
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            return new VectorDrawableAdapter(context);
        }
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new FreeSpaceChecker(context);
        }
        return new StorageBase(context);
    }

    /**
     * Sums the three channels with weights 0.2126, 0.7152 and 0.0722, each channel first put
     * through a curve: linear below 10, a 2.4 power above it. Pure black gives 0. For pure white
     * each channel gives 255/269 + 0.0513 ≈ 0.9993, and raised to 2.4 that is ≈ 0.998, so the
     * result is about 0.998.
     */
    public float luminance(int color) {
        float result = 0;
        for (int g = 0; g < 3; g++) {
            float value, scale;
            switch (g) {
                case 0: value = Color.red(color);
                    scale = 0.2126f;
                    break;
                case 1: value = Color.green(color);
                    scale = 0.7152f;
                    break;
                case 2: value = Color.blue(color);
                    scale = 0.0722f;
                    break;
                default: value = 0;
                    scale = 0;
                    break;
            }
            // channel value is in the 0..255 range here
            result += scale * (value < 10f ? value / 3294f : (float) Math.pow(value / 269f + 0.0513f, 2.4));
        }
        return result;
    }

    /**
     * For an unrecognised extension getMimeType builds "application/<ext>", which would get the
     * generic application icon; when the path's last dot segment equals that subtype the plain
     * file icon is used instead. Example: "data.xyz" gives "application/xyz", the segment "xyz"
     * matches, so ic_fa_file is returned. The comparison is case sensitive while getMimeType
     * lowercases, so "DATA.XYZ" keeps the application icon.
     */
    @Override
    public int getFileIconAttr(String path) {
        String type = getMimeType(path);
        int hash = this.getMimeIconAttr(type);
        if (hash == AttrIds.ic_fa_file_application) {
            String[] name = type.split("/");
            String[] tokens = path.split("\\.");
            if (tokens.length > 1 && tokens[tokens.length - 1].equals(name[1])) {
                hash = AttrIds.ic_fa_file;
            }
        }
        return hash;
    }

    /**
     * Keeps the candidate with the strictly highest contrast against baseColor, so on a tie the
     * earlier one wins; with no candidates, or only candidates whose contrast is 0, baseColor
     * itself comes back.
     */
    @Override
    public int pickColor(int baseColor, int... colors) {
        int rColor = baseColor;
        float scale = 0f;
        for (int candidate : colors) {
            final float c = this.getContrast(baseColor, candidate);
            if (c > scale) {
                scale = c;
                rColor = candidate;
            }
        }
        return rColor;
    }

    /**
     * Returns available space divided by unit, with the result truncated toward zero: 1000 free
     * blocks of 4096 bytes with unit 1024 give 4000. Any exception during the lookup gives -1,
     * which callers such as checkFreeSpace treat as no space.
     */
    public long getFreeSpaceUnits(long unit) {
        long result;
        try {
            String path;
            // External storage is measured only when its state is exactly "mounted"; otherwise the
            // app's internal files directory is measured.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                path = Environment.getExternalStorageDirectory().toString();
            } else {
                path = host.context.getFilesDir().toString();
            }
            StatFs fs = new StatFs(path);
            float units = fs.getAvailableBlocks();
            final int blockSize = fs.getBlockSize();
            result = (int) (units * blockSize / unit);
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * A null path throws at once. The MIME type always comes from getMimeType on the raw string,
     * so for a content URI it is guessed from the text after the last dot of the last path
     * segment.
     */
    @Override
    public Intent createIntent(String filePath) {
        if (filePath == null) {
            throw new RuntimeException("The file path should not be null.");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // Strings that already carry a file or content scheme are parsed as they are; plain paths
        // are turned into file URIs.
        if (filePath.startsWith("file:") || filePath.startsWith("content:")) {
            uri = Uri.parse(filePath);
        } else {
            final File file = new File(filePath);
            try {
                // The canonical form resolves symbolic links and relative segments; if that fails
                // with an IOException the URI is built from the path as given.
                uri = Uri.fromFile(file.getCanonicalFile());
            } catch (IOException e) {
                uri = Uri.fromFile(file);
            }
        }
        intent.setDataAndType(uri, getMimeType(filePath));
        // Grants both read and write access on the URI to whichever app handles the view intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    @Override
    public Drawable getDrawable(int id) {
        return host.context.getResources().getDrawable(id);
    }

    /**
     * Opens the system settings page for the given package using a "package:" URI; the caller's
     * Activity starts it.
     */
    @Override
    public void openAppDetails(Activity context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        context.startActivity(intent);
    }

    @Override
    public boolean isLandscape() {
        Configuration config = host.context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns true only on the first call for a key and records the key as seen in the same step,
     * so a second call with the same key, reading the same preferences, returns false.
     */
    @Override
    public boolean isFirstTime(String key) {
        boolean updated = !host.preferences.getBoolean(key, false);
        if (updated) {
            host.preferences.putBoolean(key, true);
        }
        return updated;
    }

    /**
     * Contrast is the ratio of the lighter luminance plus 0.05 over the darker plus 0.05, minus 1,
     * so identical colors give 0 and the result is the same whichever argument is lighter.
     */
    @Override
    public float getContrast(int a, int b) {
        final float l1 = luminance(a);
        final float l2 = luminance(b);
        // Worked example: white (≈0.998) against black (0) gives 1.048 / 0.05 − 1 ≈ 19.96.
        return (Math.max(l1, l2) + 0.05f) / (Math.min(l1, l2) + 0.05f) - 1f;
    }

    /**
     * Adds four times the given dimension to the launcher's large icon size; id 0 skips the
     * resource lookup. Example: a 48 px launcher icon and an 8 px dimension give 48 + 2·8·2 = 80.
     */
    @Override
    public int getIconSize(int id) {
        ActivityManager am = (ActivityManager) host.context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLauncherLargeIconSize() + (id == 0 ? 0 : 2 * host.context.getResources().getDimensionPixelSize(id)) * 2;
    }

    /**
     * Resolves each color resource id to its color value, then picks as pickColor does, with
     * backColor both as the base and as the result when no candidate wins.
     */
    @Override
    public int pickColorRes(int backColor, int... colors) {
        int rColor = backColor;
        final int[] ints = new int[colors.length];
        final Resources res = host.context.getResources();
        for (int g = 0; g < colors.length; g++) {
            ints[g] = res.getColor(colors[g]);
        }
        rColor = this.pickColor(rColor, ints);
        return rColor;
    }

    @Override
    public int compare(long left, long right) {
        // Plain three-way comparison returning -1, 0 or 1.
        return left < right ? -1 : left > right ? 1 : 0;
    }

    /**
     * An exact table match wins; otherwise the part before "/" selects a family icon.
     * "application/octet-stream" keeps the plain file icon, and a family not named here, such as
     * "font/ttf", also keeps it. type must not be null.
     */
    @Override
    public int getMimeIconAttr(String type) {
        int result = AttrIds.ic_fa_file;
        // Fills the table lazily on first use; later calls reuse it.
        if (mimeIconMap == null) fillMimeIcons();
        Integer value = mimeIconMap.get(type);
        if (value == null) {
            final String global = type.split("/")[0];
            if ("application/octet-stream".equals(type)) {
                result = AttrIds.ic_fa_file;
            } else if ("application".equals(global)) {
                result = AttrIds.ic_fa_file_application;
            } else if ("audio".equals(global)) {
                result = AttrIds.ic_fa_file_audio;
            } else if ("image".equals(global)) {
                result = AttrIds.ic_fa_file_image;
            } else if ("text".equals(global)) {
                result = AttrIds.ic_fa_file_text;
            } else if ("video".equals(global)) {
                result = AttrIds.ic_fa_file_video;
            }
        } else {
            result = value;
        }
        return result;
    }

    /**
     * When the source covers the target in both dimensions, or isRect is set, it is scaled to
     * cover the target and then center-cropped; otherwise it is drawn unscaled and centered on a
     * new canvas. The transforms matrix passed in is overwritten by setScale whenever scaling
     * happens, and the source bitmap is never recycled here.
     */
    @Override
    public Bitmap transformBitmap(Matrix transforms, Bitmap source, int width, int height, boolean isRect) {
        boolean changed = true;
        final int dx = source.getWidth() - width;
        final int dy = source.getHeight() - height;
        if (isRect || (dx >= 0 && dy >= 0)) {
            float scale = source.getWidth();
            float a = source.getHeight();
            // A source wider in aspect than the target is scaled to match heights, otherwise to
            // match widths, so the scaled image covers both target dimensions. Example: 400×300
            // into 100×100 has 1.33 > 1, so the scale is 100/300 ≈ 0.33, giving about 133×100, and
            // the crop then starts 16 px in from the left.
            if (scale / a > width / (float) height) {
                scale = height / a;
                // A scale from 0.95 to 1 inclusive is skipped; the source stays at most 5 percent
                // larger than needed and the centered crop below trims the excess. Example:
                // 200×100 into 100×100 gives a scale of exactly 1, so no scaling happens and the
                // crop takes x from 50 to 150.
                if (scale < 0.95f || scale > 1f) {
                    transforms.setScale(scale, scale);
                } else {
                    changed = false;
                }
            } else {
                scale = width / scale;
                if (scale < 0.95f || scale > 1f) {
                    transforms.setScale(scale, scale);
                } else {
                    changed = false;
                }
            }
            // The filter flag makes the scaled copy smooth rather than nearest-neighbour.
            final Bitmap bitmap0 = changed ? Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transforms, true) : source;
            final int dx2 = Math.max(0, bitmap0.getWidth() - width) / 2;
            final int dy2 = Math.max(0, bitmap0.getHeight() - height) / 2;
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap0, dx2, dy2, width, height);
            // Only an intermediate created above is recycled; when no scaling happened bitmap0 is
            // the caller's source and must stay usable.
            if (bitmap0 != source) {
                bitmap0.recycle();
            }
            return bitmap1;
        }

        // source is smaller than the target: draw it centered without scaling
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fallback worked example: a 50×200 source into 100×100 gives dx = −50 and dy = 100, so
        // the source rect is (0, 50, 50, 150), ox = 25 and oy = 0, and the 50×100 strip lands at
        // (25, 0, 75, 100) unscaled.
        Canvas canvas = new Canvas(bitmap);
        final int dx2 = Math.max(0, dx) / 2;
        final int dy2 = Math.max(0, dy) / 2;
        // In each dimension where the source is larger it is cut to the target size from its
        // middle; where it is smaller the whole extent is kept.
        final Rect src = new Rect(dx2, dy2, dx2 + Math.min(width, source.getWidth()), dy2 + Math.min(height, source.getHeight()));
        final int ox = (width - src.width()) / 2;
        final int oy = (height - src.height()) / 2;
        // The destination rect is centered by equal margins, so the copied part is drawn at
        // one-to-one size and the uncovered border of the new bitmap is not drawn on.
        final Rect dst = new Rect(ox, oy, width - ox, height - oy);
        canvas.drawBitmap(source, src, dst, null);
        return bitmap;
    }

    /**
     * Returns null for a null drawable. A BitmapDrawable's own bitmap is returned without copying
     * when no size is requested (both 0) or when it already has exactly the requested size; every
     * other case renders into new bitmaps.
     */
    @Override
    public Bitmap drawableToBitmap(Drawable drawable, int reqWidth, int reqHeight) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (reqWidth == 0 && reqHeight == 0) {
                return bitmap;
            }
            if (bitmap != null && bitmap.getWidth() == reqWidth && bitmap.getHeight() == reqHeight) {
                return bitmap;
            }
        }
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();
        // A drawable with no intrinsic size, which reports 0 or less, is rendered at the requested
        // size instead.
        final Bitmap bitmap0 = Bitmap.createBitmap(width > 0 ? width : reqWidth, height > 0 ? height : reqHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap0);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        // If only one requested dimension is 0 the rendering at intrinsic size is returned without
        // scaling.
        if (reqWidth == 0 || reqHeight == 0) {
            return bitmap0;
        }

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        final Bitmap bitmap1 = Bitmap.createBitmap(reqWidth, reqHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas to = new Canvas(bitmap1);

        // Draws the intrinsic-size rendering into the requested size with filtering and dithering,
        // then recycles the intermediate, which nothing else references.
        to.drawBitmap(bitmap0, null, new RectF(0, 0, reqWidth, reqHeight), paint);
        bitmap0.recycle();
        return bitmap1;
    }

    /**
     * At this level no tint is applied; the same drawable object is returned.
     */
    @Override
    public Drawable tintDrawable(Drawable drawable, int color) {
        return drawable;
    }

    /**
     * Returns the file unchanged if nothing exists at its path; otherwise appends " (n)" before
     * the extension, counting n from 1 until a free name is found. Example: with "a.txt" and "a
     * (1).txt" present the result is "a (2).txt".
     */
    @Override
    public File getUniqueFile(File file) {
        if (!file.exists()) return file;
        final String path = file.getParent();
        String name = file.getName();
        // Directories keep their whole name, dots included, before the counter. For files only the
        // last dot splits, so "archive.tar.gz" becomes "archive.tar (1).gz" and ".nomedia" becomes
        // " (1).nomedia".
        final int dot = file.isDirectory() ? -1 : name.lastIndexOf('.');
        String extension = "";
        if (dot != -1) {
            extension = name.substring(dot + 1);
            name = name.substring(0, dot);
        }
        File nfile;
        int i = 1;
        do {
            StringBuilder fileName = new StringBuilder();
            fileName.append(path).append(File.separator).append(name).append(" (").append(i).append(")");
            if (dot != -1) {
                fileName.append('.').append(extension);
            }
            nfile = new File(fileName.toString());
            i++;
        } while (nfile.exists());
        return nfile;
    }

    /**
     * Counts below the base, 1000 for SI or 1024 for binary, are returned as the number, a space
     * and the unit. Larger counts use exp = floor(log count / log base) to select a prefix
     * character at index exp − 1 from a string resource, and the binary form adds a suffix string
     * after it. Example: 1536 in binary gives exp 1, the first prefix character and a value of 1.5
     * passed to the template.
     */
    @Override
    public String formatCount(long count, boolean siUnits, String unit) {
        final int unitBase = siUnits ? 1000 : 1024;
        if (count < unitBase) {
            return count + " " + unit;
        }
        // The prefix index comes straight from exp, so the prefix string resource must have at
        // least exp characters for the largest count passed in.
        int exp = (int) (Math.log(count) / Math.log(unitBase));
        String pre = String.valueOf(host.getString(siUnits ? StringIds.ALUtilities_count_si_base
                : StringIds.ALUtilities_count_bi_base).charAt(exp - 1));
        if (!siUnits) pre += host.getString(StringIds.ALUtilities_count_bi_add);
        return host.getFormattedString(StringIds.ALUtilities_count_template, count / Math.pow(unitBase, exp), pre, unit);
    }

    /**
     * Only the last path component is examined, so dots in directory names are ignored:
     * "dir.v2/file" gives no extension. A null path, or a name with no dot, returns an empty
     * extension.
     */
    @Override
    public String getExtension(String path, boolean lowerize) {
        if (path == null) return "";
        final String name = new File(path).getName();
        final int doti = name.lastIndexOf('.');
        String extension = "";
        if (doti != -1) {
            extension = name.substring(doti + 1);
            if (lowerize) extension = extension.toLowerCase();
        }
        return extension;
    }

    /**
     * Any result below one unit shows the not-enough-space toast, which also covers the -1 that
     * getFreeSpaceUnits returns on failure; nothing is returned or thrown to the caller.
     */
    @Override
    public void checkFreeSpace(long freeSpaceUnit) {
        long freeSpace = getFreeSpaceUnits(freeSpaceUnit);
        if (freeSpace < 1) {
            String message = host.getString(StringIds.ALUtilities_not_enough_space);
            Toast.makeText(host.context, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openUrl(Activity context, String item) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + item)),
                            host.getString(StringIds.ALUtilities_select_app)));
        }
    }

    /**
     * Builds a search path with the query URI-encoded, adds "&c=apps" when byAuthor is set, and
     * tries the market scheme before falling back to the web store inside a chooser.
     */
    @Override
    public void openUrl(Activity context, String query, boolean byAuthor) {
        String url = "search?q=" + Uri.encode(query);
        if (byAuthor) url += "&c=apps";
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + url)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/" + url)),
                    host.getString(StringIds.ALUtilities_select_app)));
        }
    }

    /**
     * Shows a progress dialog tagged "LongJobProgressDialog", runs the task through
     * TaskExecutor.INSTANCE, then through runOnMain dismisses the dialog and passes the result to
     * the callback. A task that throws is logged and reported as null, so the callback cannot tell
     * a failure from a task that returned null. text defaults to the please-wait string when null.
     */
    @Override
    public <T> void runInBackground(final FragmentManager fragmentManager, String text, final Callable<T> task, final TaskExecutor.Callback<T> callback) {
        final String caption = text == null ? host.getString(StringIds.ALUtilities_please_wait) : text;
        final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(caption, null);
        dialog.show(fragmentManager, "LongJobProgressDialog");
        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = task.call();
                } catch (Exception e) {
                    host.logger.logException("Fail to execute the job", e);
                    result = null;
                }
                final T data = result;
                TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is looked up again by tag so that a fragment re-created by
                        // the FragmentManager since show is the one dismissed; the original
                        // reference is used only when no fragment with that tag is found.
                        Fragment lDialog = fragmentManager.findFragmentByTag("LongJobProgressDialog");
                        if (lDialog != null) ((ProgressDialogFragment) lDialog).dismiss();
                        else dialog.dismiss();
                        if (callback != null) callback.accept(data);
                    }
                });
            }
        });
    }

    /**
     * After delayMs, climbs the view's parents adding each one's top offset until it reaches the
     * nearest ScrollView, then smooth-scrolls so the view's top edge is at the top of that
     * ScrollView. Without a ScrollView ancestor nothing scrolls.
     */
    @Override
    public void scrollIntoView(final View view, int delayMs) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = view.getParent();
                int dy = 0;
                // The sum stops before the ScrollView itself, so dy is the view's offset inside
                // the ScrollView's content, not inside the window.
                while (parent instanceof View && !(parent instanceof ScrollView)) {
                    if (parent instanceof View) dy += ((View) parent).getTop();
                    parent = parent.getParent();
                }
                if (parent instanceof ScrollView) {
                    ((ScrollView) parent).smoothScrollTo(0, view.getTop() + dy);
                }
            }
        }, delayMs);
    }

    /**
     * The parameter named host is the target view and hides the host field inside this method. A
     * drawable, when given, takes priority over the resource id.
     */
    @Override
    public void setBackground(View host, int res, Drawable dr) {
        // Setting a background can replace the view's padding with the drawable's own, so all four
        // paddings are read first and restored afterwards; end holds the left padding and start
        // the right, which matches setPadding's left, top, right, bottom order.
        int bottom = host.getPaddingBottom();
        int end = host.getPaddingLeft();
        int start = host.getPaddingRight();
        int top = host.getPaddingTop();
        if (dr != null) {
            host.setBackgroundDrawable(dr);
        } else {
            host.setBackgroundResource(res);
        }
        host.setPadding(end, top, start, bottom);
    }

    /**
     * Null is a no-op, and any exception from close is logged with the object's string form
     * instead of being thrown.
     */
    @Override
    public void closeQuietly(Closeable obj) {
        if (obj == null) return;
        try {
            obj.close();
        } catch (Exception e) {
            host.logger.logException("Exception thrown while close the object " + obj, e);
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream; neither stream is flushed or closed here, so the
     * caller keeps ownership of both.
     */
    @Override
    public void copy(InputStream from, OutputStream to) throws IOException {
        int byteRead;
        byte[] bytes = new byte[1024];
        while((byteRead = from.read(bytes)) != -1) to.write(bytes, 0, byteRead);
    }

    /**
     * Inflates a custom toast layout with the caption, shows it centered for the long duration,
     * and hides the icon view when no bitmap is given.
     */
    @Override
    public void showIconToast(boolean forDocument, Bitmap bitmap, CharSequence caption) {
        final View view = LayoutInflater.from(host.context).inflate(LayoutIds.util_toast_layout, null);
        TextView text = view.findViewById(ViewIds.text);
        text.setText(caption);
        // Document toasts switch to a white background and opaque black text so the caption stays
        // readable.
        if (forDocument) {
            view.findViewById(ViewIds.custom_toast_container).setBackgroundResource(DrawableIds.util_toast_background_white);
            text.setTextColor(0xff000000);
        }
        ImageView image = view.findViewById(ViewIds.icon);
        if (bitmap != null) image.setImageBitmap(bitmap);
        else image.setVisibility(View.GONE);
        Toast toast = new Toast(host.context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /**
     * A string resource that is exactly "true" means tablet; any other value means not. The answer
     * is cached after the first call.
     */
    @Override
    public boolean isTablet() {
        if (cachedTablet == null) {
            cachedTablet = host.getString(StringIds.ALUtilities_utility_tablet).equals("true") ? Boolean.TRUE : Boolean.FALSE;
        }
        return cachedTablet;
    }

    /**
     * Returns false without copying when the source is missing or a directory, or when the target
     * already exists, so an existing file is never overwritten. Data moves in 8 KB chunks, and any
     * open or read/write failure is logged and returns false.
     */
    @Override
    public boolean copyFile(File from, File to) {
        if (!from.exists() || from.isDirectory()) return false;
        if (to.exists()) return false;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(from);
            outputStream = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (FileNotFoundException e) {
            host.logger.logException("Fail to copy files.", e);
            return false;
        } catch (IOException e) {
            host.logger.logException("Fail to copy files.", e);
            return false;
        } finally {
            // Both streams are closed on every path, including after an early return inside the
            // try.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                host.logger.logException("Fail to close the file streams.", e);
            }
        }
    }

    /**
     * A missing target only logs a warning and the delete is still attempted. Directory contents
     * are removed first, recursing into subdirectories synchronously, because File.delete removes
     * only empty directories.
     */
    @Override
    public boolean deleteFile(final File target, boolean async) {
        if (!target.exists()) host.logger.warn(this, "Try to remove file which not exist");
        // In async mode the whole deletion runs through TaskExecutor.INSTANCE and true is returned
        // at once, whatever the outcome; failures only appear as warnings. Inside the runnable,
        // this is the anonymous Runnable, so those warnings carry it rather than this StorageBase.
        if (async) {
            TaskExecutor.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    if (target.isDirectory()) {
                        for (final File file : target.listFiles()) {
                            if (file.isDirectory()) {
                                deleteFile(file, false);
                            } else if (!file.delete()) {
                                host.logger.warn(this, "Fail to remove file:" + file.getAbsolutePath());
                            }
                        }
                    }
                    if (!target.delete()) {
                        host.logger.warn(this, "Fail to remove file:" + target.getAbsolutePath());
                    }
                }
            });
            return true;
        }
        if (target.isDirectory()) {
            for (final File file : target.listFiles()) {
                if (file.isDirectory()) {
                    deleteFile(file, false);
                } else if (!file.delete()) {
                    host.logger.warn(this, "Fail to remove file:" + file.getAbsolutePath());
                }
            }
        }
        // In sync mode the result reflects only the deletion of the target itself; failures on
        // children are logged and then surface here because a non-empty directory does not delete.
        boolean result = target.delete();
        if (!result) host.logger.warn(this, "Fail to remove file:" + target.getAbsolutePath());
        return result;
    }

    /**
     * At this level every permission is reported as granted and no request is shown.
     */
    @Override
    public boolean requestPermission(String permission, Activity context, boolean always) {
        return true;
    }

    @Override
    public boolean hasDocumentPicker(boolean force) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PackageManager packageManager = host.context.getPackageManager();
            Intent storageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            storageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            storageIntent.setType("*/*");
            ResolveInfo info = packageManager.resolveActivity(storageIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && force) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    info = packageManager.resolveActivity(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PackageManager.MATCH_DEFAULT_ONLY);
                } else {
                    info = null;
                }
            }
            // A match whose package is the named framework stub package is treated as no picker.
            return info != null && !"com.google.android.tv.frameworkpackagestubs".equals(info.activityInfo.packageName);
        }
        return false;
    }

    /**
     * Only the file name part is used and the last dot segment is lowercased before lookup. A name
     * with no dot segment, such as "README" or "file." whose trailing empty part split drops,
     * gives "application/octet-stream". Example: "Book.EPUB" looks up "epub" and, if the platform
     * map has no entry, gets "application/epub+zip".
     */
    @Override
    public String getMimeType(String name) {
        name = new File(name).getName();
        String[] tokens = name.split("\\.");
        String type = "application/octet-stream";
        if (tokens.length > 1) {
            final String extension = tokens[tokens.length - 1].toLowerCase();
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Extensions the platform map does not know are checked against a short fallback
            // table; anything else becomes "application/<ext>", which getFileIconAttr recognises
            // to choose the plain file icon.
            if (type == null) switch (extension) {
                case "epub": type = "application/epub+zip"; break;
                case "mobi": type = "application/x-mobipocket-ebook"; break;
                case "chm": type = "application/x-chm"; break;
                case "fb2": type = "application/fb2"; break;
                case "ai": type = "application/postscript"; break;
                case "mkv": case "mk3d": type = "video/x-matroska"; break;
                case "flv": type = "video/x-flv"; break;
                case "ogg": type = "audio/ogg"; break;
                case "ac3": type = "audio/ac3"; break;
                case "voc": type = "audio/voc"; break;
                case "au": type = "audio/x-au"; break;
                case "json": type = "text/json"; break;
                default: type = "application/" + extension; break;
            }
        }
        return type;
    }

    /**
     * Reports the default display's size in pixels, or (0, 0) when the window service is
     * unavailable.
     */
    @Override
    public Point getScreenSize() {
        WindowManager wm = (WindowManager) host.context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }
        return new Point(0, 0);
    }

    @Override
    public void showToast(int res) {
        Toast.makeText(host.context, res, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts a name only if it contains none of the characters ? : " * | / < >; an empty name
     * also passes because the character class may repeat zero times.
     */
    @Override
    public boolean isValidFileName(String name) {
        return name.matches("[^?:\"*|/<>]*");
    }
}
