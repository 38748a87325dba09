/*
 * Describes where and how large a dialog window should be, and stores that description as an
 * Intent URI string. A layout holds flags, a landscape and a portrait Bounds, a background alpha,
 * a dim color and free-form string extras. toUri and loadFromUri convert these to and from a
 * string, each Bounds nested as its own URI. computeSize and applyToWindow share one decision:
 * with bounds and without STATIC they scale or copy the bounds for the current orientation and
 * clamp them to the display minus the status bar; otherwise they derive a size from margin and
 * maximum dimension resources. A flags value of -1 disables both.
 */
package app.segment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.resources.DimenIds;

import com.zensavan.utilities.single.Single;

import java.net.URISyntaxException;
import java.util.Hashtable;

public class DialogLayoutParams {

    /**
     * Position, size and gravity for one orientation, in pixels, or in per-10000 fractions of the
     * usable window when PERCENTAGE_COORDINATES is set.
     */
    public static class Bounds {
        public int x;
        public int y;
        public int width;
        public int height;

        /**
         * @see android.view.Gravity
         */
        public int gravity;
    }

    /**
     * Default layout: full height dialog centered horizontally, its width limited by the phone form
     * dimensions for each orientation.
     *
     * @param globals provides the context
     * @return layout in Uri format with default layout params
     */
    public static String buildDefaultLayout(Single globals) {

        WindowManager wm = (WindowManager)globals.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();

        // The shorter display side becomes the portrait width and the longer the landscape width,
        // each capped by a phone-form dimension, e.g. 1080x1920 with caps 600 and 960 gives 600
        // and 960.
        int min = Math.min(w, h);
        int max = Math.max(w, h);

        Resources res = globals.context.getResources();
        int maxW = res.getDimensionPixelSize(DimenIds.utils_dialogDesign_maxPhoneFormWidth);
        int maxH = res.getDimensionPixelSize(DimenIds.utils_dialogDesign_maxPhoneFormHeight);
        min = (min > maxW) ? maxW : min;
        max = (max > maxH) ? maxH : max;

        DialogLayoutParams layoutParams = new DialogLayoutParams();

        {
            Bounds portrait = new Bounds();
            // Only the width is limited since height is FILL_PARENT; SHARED_BOUNDS is not set, so
            // the two entries are stored separately.
            portrait.gravity = Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL;
            portrait.width = min;
            portrait.height = ViewGroup.LayoutParams.FILL_PARENT;
            layoutParams.setBounds(portrait, false);
        }

        {
            Bounds landscape = new Bounds();
            landscape.gravity = Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL;
            landscape.width = max;
            landscape.height = ViewGroup.LayoutParams.FILL_PARENT;
            layoutParams.setBounds(landscape, true);
        }

        return layoutParams.toUri();
    }

    /**
     * Layout that ignores custom bounds and always uses the default dialog size.
     * @return layout in Uri format with default layout params
     */
    public static String buildFloatingLayout() {
        // Sets STATIC and SHARED_BOUNDS (flags 3) with no bounds, so computeSize and applyToWindow
        // take their resource-based branch.
        DialogLayoutParams layoutParams = new DialogLayoutParams();
        layoutParams.setFlag(Flags.STATIC, true);
        layoutParams.setFlag(Flags.SHARED_BOUNDS, true);
        return layoutParams.toUri();
    }

    public static class Flags {
        /**
         *  If set custom bounds are ignored and the default dialog size is used.
         */
        public static final int STATIC = 1;
        /**
         *  If set a single bounds entry serves both orientations.
         */
        public static final int SHARED_BOUNDS = 1 << 1;
        /**
         *  If set define X,Y,W,H depending on its percentage in respective to base window width/height
         *  coordinates in field defines that respectively 0 to 10000 = 0 to 100%
         */
        public static final int PERCENTAGE_COORDINATES = 1 << 2;
    }

    /**
     * Bit set of Flags values; -1 marks the params as disabled, which loadFromUri sets when given
     * no URI or a URI it cannot parse.
     */
    private int flags = 0;

    /**
     * With SHARED_BOUNDS this entry serves both orientations.
     */
    private Bounds landscapeBounds;
    private Bounds portraitBounds;

    /**
     * Kept and serialized here; loading sets -1 when the URI carries no value.
     */
    private int backgroundAlpha;
    /**
     * Loading sets Color.BLACK when the URI carries no value.
     */
    private int dimColor;

    /**
     * Created on first use and written alongside the reserved keys in toUri.
     */
    private Hashtable<String, String> extras;

    /**
     * Clearing subtracts only when every bit of flag is set, so it removes exactly those bits,
     * e.g. flags 3 with STATIC cleared becomes 2.
     */
    public final void setFlag( int flag, boolean set ) {
        if( set ) {
            flags |= flag;
        } else if( hasFlag(flag)) {
            flags -= flag;
        }
    }

    public final boolean hasFlag( int flag ) {
        // The -1 check is needed because -1 has every bit set and would otherwise report every
        // flag as present.
        return flags != -1 && (flags & flag) == flag;
    }

    /**
     * STATIC drops both entries; with only SHARED_BOUNDS the portrait entry is dropped and the
     * shared landscape one kept; with neither flag nothing changes.
     */
    public void clearBounds() {
        if( hasFlag(Flags.STATIC)) {
            portraitBounds = null;
            landscapeBounds = null;
        } else if( hasFlag(Flags.SHARED_BOUNDS) ) {
            portraitBounds = null;
        }
    }

    public void setBounds( Bounds bounds, boolean landscape ) {
        // Under SHARED_BOUNDS the orientation argument is ignored, and a portrait entry stored
        // before the flag was set is then ignored by selectBounds.
        if( hasFlag(Flags.SHARED_BOUNDS) ) {
            landscapeBounds = bounds;
        } else if( landscape ) {
            landscapeBounds = bounds;
        } else {
            portraitBounds = bounds;
        }
    }

    public void setBackgroundAlpha(int value) {
        backgroundAlpha = value;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public int getDimColor() {
        return dimColor;
    }

    public void setDimColor(int dimColor) {
        this.dimColor = dimColor;
    }

    public void putExtra(String name, String value) {
        if (extras == null) {
            extras = new Hashtable<>();
        }
        extras.put(name, value);
    }

    public int getExtraInt( String name, int defValue ) {
        // The default travels through its decimal string, so a missing key yields defValue, while
        // a stored non-numeric value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(getExtra(name, Integer.toString(defValue)));
    }

    public String getExtra(String name, String defValue) {
        String value = null;
        if (extras != null) {
            value = extras.get(name);
        }
        return value != null ? value : defValue;
    }

    /**
     * Computes the dialog size for the given window, or null when the layout params are disabled.
     */

    public Point computeSize(Single globals, Window root) {
        Point size = null;
        if( flags != -1 ) {
            final Display display = root.getWindowManager().getDefaultDisplay();
            Resources res = globals.context.getResources();

            final int width = display.getWidth();
            // The usable height subtracts the status bar dimension, and this height also decides
            // orientation below.
            final int height = display.getHeight() - res.getDimensionPixelSize( DimenIds.utils_dialog_status_bar_height );

            size = new Point();

            // Custom bounds apply only without STATIC and when at least one entry exists;
            // applyToWindow uses the same test so both agree.
            if ( !hasFlag(Flags.STATIC) && (landscapeBounds != null || portraitBounds != null) ) {
                final boolean landscape = width > height;
                Bounds bounds = selectBounds(landscape);
                // fall back to the bounds of the other orientation
                if( bounds == null ) {
                    bounds = selectBounds(!landscape);
                }

                int w = 0;
                int h = 0;

                if( hasFlag(Flags.PERCENTAGE_COORDINATES)) {
                    // Per-10000 values scale the usable size, e.g. width 5000 on a 1080-pixel
                    // display gives round(540.0) = 540.
                    w = Math.round(bounds.width*width/10000.0f);
                    h = Math.round(bounds.height*height/10000.0f);
                } else {
                    w = bounds.width;
                    h = bounds.height;
                }

                if( h > height ) {
                    h = height;
                }
                if( w > width ) {
                    w = width;
                }

                size.x = w;
                size.y = h;
            } else {
                // Landscape takes the usable height capped at the maximum; portrait takes the
                // usable height minus two height margins, then caps it.
                if (width > height) {
                    if (height > res.getDimensionPixelSize(DimenIds.utils_dialog_max_height)) {
                        size.y = res.getDimensionPixelSize(DimenIds.utils_dialog_max_height);
                    } else {
                        size.y = height;
                    }
                } else {
                    size.y = height - res.getDimensionPixelSize(DimenIds.utils_dialog_height_margin) * 2;
                    if (size.y > res.getDimensionPixelSize(DimenIds.utils_dialog_max_height))
                        size.y = res.getDimensionPixelSize(DimenIds.utils_dialog_max_height);
                }

                // width is the screen width minus margins, limited by the maximum dialog width
                size.x = width - res.getDimensionPixelSize(DimenIds.utils_dialog_width_margin) * 2;
                if (size.x > res.getDimensionPixelSize(DimenIds.utils_dialog_max_width))
                    size.x = res.getDimensionPixelSize(DimenIds.utils_dialog_max_width);
            }
        }
        return size;
    }

    public void applyToWindow(Single globals, Window root) {
        if( flags != -1 ) {
            WindowManager.LayoutParams wndParams = new WindowManager.LayoutParams();
            // Starts from the window's current attributes, so any field not set below keeps its
            // value.
            wndParams.copyFrom(root.getAttributes());

            final Display display = root.getWindowManager().getDefaultDisplay();
            Resources res = globals.context.getResources();

            final int width = display.getWidth();
            final int height = display.getHeight() - res.getDimensionPixelSize(DimenIds.utils_dialog_status_bar_height);

            final boolean landscape = width > height;

            if( !hasFlag(Flags.STATIC) && (landscapeBounds != null || portraitBounds != null) ) {
                Bounds bounds = selectBounds(landscape);
                // fall back to the bounds of the other orientation
                if( bounds == null ) {
                    bounds = selectBounds(!landscape);
                }

                int x = 0, y = 0;
                int w = 0, h = 0;
                if( hasFlag(Flags.PERCENTAGE_COORDINATES)) {
                    // Percentage mode pins gravity to the top-left so x and y are offsets from
                    // that corner; otherwise the stored gravity decides how x and y are read.
                    wndParams.gravity = Gravity.LEFT | Gravity.TOP;

                    x = Math.round(bounds.x*width/10000.0f);
                    y = Math.round(bounds.y*height/10000.0f);
                    w = Math.round(bounds.width*width/10000.0f);
                    h = Math.round(bounds.height*height/10000.0f);
                } else {
                    wndParams.gravity = bounds.gravity;

                    x = bounds.x;
                    y = bounds.y;
                    w = bounds.width;
                    h = bounds.height;
                }

                // constraints check
                if( w > width ) {
                    w = width;
                }
                if( h > height ) {
                    h = height;
                }
                // Size is clamped before position, so width - w is never negative, e.g. width
                // 1080, w 600 and x 700 give 1300 > 1080, so x becomes 480.
                if( x < 0 ) {
                    x = 0;
                }
                if( x + w > width ) {
                    x = width - w;
                }
                if( y < 0 ) {
                    y = 0;
                }
                if( y + h > height ) {
                    y = height - h;
                }

                wndParams.x = x;
                wndParams.y = y;
                wndParams.width = w;
                wndParams.height = h;
            } else {
                int maxWidth = res.getDimensionPixelSize(DimenIds.utils_dialog_max_width);
                int maxHeight = res.getDimensionPixelSize(DimenIds.utils_dialog_max_height);

                if (landscape) {
                    // A landscape height above the maximum is capped and centered vertically;
                    // otherwise the dialog fills the height and keeps the copied gravity.
                    if (height > maxHeight) {
                        wndParams.height = maxHeight;
                        wndParams.gravity = Gravity.CENTER_VERTICAL;
                    } else {
                        wndParams.height = ViewGroup.LayoutParams.FILL_PARENT;
                    }
                } else {
                    // Portrait always centers vertically, with the usable height minus two
                    // margins, capped at the maximum.
                    wndParams.height = height - res.getDimensionPixelSize(DimenIds.utils_dialog_height_margin) * 2;
                    if (wndParams.height > maxHeight) {
                        wndParams.height = maxHeight;
                    }
                    wndParams.gravity = Gravity.CENTER_VERTICAL;
                }

                // width is the screen width minus margins, limited by the maximum dialog width
                wndParams.width = width - res.getDimensionPixelSize(DimenIds.utils_dialog_width_margin) * 2;
                if (wndParams.width > maxWidth)
                    wndParams.width = maxWidth;
            }

            // Nothing reaches the window until this call.
            root.setAttributes(wndParams);
        }
    }

    /**
     * The shared entry lives in landscapeBounds, so with SHARED_BOUNDS both orientations get it;
     * the result can be null.
     */
    public Bounds selectBounds(boolean landscape) {
        if( hasFlag(Flags.SHARED_BOUNDS) ) {
            return landscapeBounds;
        }
        if( landscape ) {
            return landscapeBounds;
        } else {
            return portraitBounds;
        }
    }

    public final void loadFromUri( Single globals, String uri ) {

        if( uri != null ) {
            try {
                Intent it = Intent.parseUri(uri, 0);

                // A missing f gives flags 0, so the bounds are used with no special handling.
                flags = it.getIntExtra("f", 0);

                String subBounds;

                // Bounds are nested URI strings; an absent key leaves any earlier bounds in place,
                // and a malformed nested URI throws into the catch below.
                subBounds = it.getStringExtra("l");
                if( subBounds != null ) {
                    landscapeBounds = boundsFromUri(subBounds);
                }

                subBounds = it.getStringExtra("p");
                if( subBounds != null ) {
                    portraitBounds = boundsFromUri( subBounds );
                }

                backgroundAlpha = it.getIntExtra("b", -1);
                dimColor = it.getIntExtra("fC", Color.BLACK);

                Bundle extras = it.getExtras();
                // Every key except the reserved l, p, f, b and fC is copied as a string into
                // extras, merging with any entries already there.
                for (String key : extras.keySet()) {
                    if (!key.equals("l") && !key.equals("p") && !key.equals("f") && !key.equals("b") && !key.equals("fC")) {
                        if (this.extras == null)
                            this.extras = new Hashtable<String, String>();

                        String value = extras.getString(key);
                        this.extras.put(key, value);
                    }
                }

            } catch (URISyntaxException e) {
                // Setting -1 disables computeSize and applyToWindow; fields read before the error
                // keep their new values.
                globals.logger.logException( "Fail to load dialog layout params, fallback to default layout", e );
                flags = -1;
            }
        }
        else {
            // no stored layout: the window is left untouched
            flags = -1;
        }
    }

    public final String toUri() {
        Intent it = new Intent();
        // f, b and fC are always written, so loadFromUri restores them; bounds are written only
        // when set.
        it.putExtra("f", flags);
        if( landscapeBounds != null ) {
            it.putExtra("l", boundsToUri( landscapeBounds ));
        }
        if( portraitBounds != null ) {
            it.putExtra( "p", boundsToUri( portraitBounds ) );
        }
        it.putExtra("b", backgroundAlpha);
        it.putExtra("fC", dimColor);

        if (extras != null) {
            for (String key : extras.keySet()) {
                it.putExtra(key, extras.get(key));
            }
        }

        return it.toUri(0);
    }

    /**
     * Each Bounds becomes its own Intent URI with keys x, y, w, h and g, stored as a string extra
     * of the outer URI.
     */
    private String boundsToUri( Bounds bounds ) {
        Intent it = new Intent();
        it.putExtra("x", bounds.x);
        it.putExtra( "y", bounds.y);
        it.putExtra("w", bounds.width);
        it.putExtra("h", bounds.height);
        it.putExtra("g", bounds.gravity);
        return it.toUri(0);
    }

    /**
     * Missing keys default to 0, and a parse error propagates to the catch in loadFromUri.
     */
    private Bounds boundsFromUri( String uri ) throws URISyntaxException {
        Bounds bounds = new Bounds();
        Intent it = Intent.parseUri(uri, 0);
        bounds.x = it.getIntExtra("x", 0);
        bounds.y = it.getIntExtra("y", 0);
        bounds.width =it.getIntExtra("w", 0);
        bounds.height = it.getIntExtra("h", 0);
        bounds.gravity = it.getIntExtra("g", 0);
        return bounds;
    }
}
