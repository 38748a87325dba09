/*
 * A configuration segment for how a home-screen widget's icon and label look. Seek bars, a font
 * spinner, a two-line checkbox and a color picker all change one shared ShortcutSettings object,
 * and a live preview redraws after each change. A DynamicSaveSegment polls this object through the
 * Store methods, and remove writes it either to the default shortcut slot or to the stored widget
 * entries. In main-screen mode the preview is hidden, and four buttons choose which half of the
 * screen buildConfig gives the dialog. The static saveWidget and restoreConfig methods park a
 * widget's intent in preferences and later put it back. setRootView reads fields that onAttached
 * fills, so onAttached must run first.
 */
package com.zensavan.shortcuthelper.gallery;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore;
import com.zensavan.shortcuthelper.engine.ShortcutSettings;
import com.zensavan.shortcuthelper.engine.WidgetHandler;
import com.zensavan.shortcuthelper.view.RepresentationEditor;
import com.zensavan.shortcuthelper.view.ViewColorSelector;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;

import app.dialog.ColorPickerDialog;
import app.segment.DynamicSaveSegment;
import app.segment.DialogLayoutParams;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.storage.BitmapScaler;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as its own listener for every control. onProgressChanged tells the seek bars apart by
 * view id, and the Store methods hand the shared appearance to the periodic saver.
 */
public class SegmentWidgetAppearanceConfig extends Segment implements
        DynamicSaveSegment.Store,
        SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        CallbackController.ArgsCallback {
    /**
     * Size in pixels of the portrait preview group. It is read from preferences, or taken from the
     * real widget size when a widget id is given, and it is written back by saveSize.
     */
    private int portWidth;
    private int portHeight;
    /**
     * Location read from preferences in main-screen mode. It is used to mark the matching location
     * button as selected.
     */
    private int selectedLocation;

    /**
     * Only set in main-screen mode. It picks the stroke and background colors of the location
     * icons.
     */
    private boolean darkTheme;
    private boolean isMainScreen;
    /**
     * Set only by setLocation. onPause reads it to decide between restoring the parked widget
     * intent and leaving the new state in place, and to choose which callback name it dispatches.
     */
    private boolean changed;

    /**
     * The settings that every listener edits in place. load hands this same object to the saver,
     * while save hands back a clone of it.
     */
    private ShortcutSettings appearance;
    private FontAdapter fontAdapter;

    // True when no existing widget is edited, so changes go to the default appearance.
    private boolean isNewWidget = true;

    // Icon and name shown in the preview.
    private Bitmap iconBitmap;
    private String appName;

    // Size of portrait group for virgin widget.
    private int defaultPortHeight;

    /**
     * One spinner row: a display name and the numeric font code that createTypeface understands
     * and that is stored in appearance.frameSize.
     */
    private static class FontEntry {
        public String fontName;
        public int typeCode;
    }

    /**
     * Lists the fonts this device's API level offers and renders each row in its own typeface. The
     * adapter's item ids are the font codes, not list positions.
     */
    private class FontAdapter extends BaseAdapter {
        private ArrayList<FontEntry> fonts;

        public FontAdapter() {
            fonts = new ArrayList<>();
            addFont("Roboto Regular", 20);
            addFont("Roboto Italic", 25);
            addFont("Roboto Bold", 30);
            addFont("Droid Sans Mono", 120);
            // Fonts are added in groups by minimum API level, so the list length and the position
            // of each code differ between devices.
            if (Build.VERSION.SDK_INT >= 16) {
                addFont("Roboto Light", 10);
                addFont("Roboto Condensed Light", 60);
                addFont("Roboto Condensed Regular", 70);
                addFont("Roboto Condensed Italic", 75);
                addFont("Roboto Condensed Bold", 90);
            }

            if (Build.VERSION.SDK_INT >= 17) {
                addFont("Roboto Thin", 0);
                addFont("Roboto Thin Italic", 5);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                addFont("Roboto Medium", 40);
                addFont("Roboto Black", 50);
                addFont("Roboto Black Italic", 55);

                addFont("Noto Serif", 100);
                addFont("Noto Serif Italic", 105);
                addFont("Noto Serif Bold", 110);
                addFont("Cutive Mono", 130);

                addFont("Coming Soon", 140);
                addFont("Dancing Script", 150);
                addFont("Dancing Script Bold", 160);
                addFont("Carrois Gothic SC", 170);
            }
            // The check is strictly greater than 26, so this font appears only from API 27 up.
            if (Build.VERSION.SDK_INT > 26) {
                addFont("Roboto Condensed Medium", 80);
            }
            // Sorting by code makes the list order follow the codes rather than the order in which
            // entries were added. On an API 16 device the order is 10, 20, 25, 30, 60 and so on.
            // Subtraction is fine here because every code is small and non-negative.
            Collections.sort(fonts, new Comparator<FontEntry>() {
                @Override
                public int compare(FontEntry o1, FontEntry o2) {
                    return o1.typeCode - o2.typeCode;
                }
            });
        }

        private void addFont(String name, int code) {
            FontEntry n = new FontEntry();
            n.fontName = name;
            n.typeCode = code;
            fonts.add(n);
        }

        @Override
        public int getCount() {
            return fonts.size();
        }

        @Override
        public Object getItem(int position) {
            return fonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the font code, which onItemSelected stores directly as appearance.frameSize.
            return fonts.get(position).typeCode;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as-is, so padding is applied only when a new TextView is
            // created.
            TextView text = (TextView)view;
            FontEntry entry = fonts.get(position);
            // Each row shows the font name above the app name, both drawn in that font, so the
            // user sees the label as it will look.
            String str = entry.fontName + "\n" + appName;
            if (text == null) {
                text = new TextView(parent.getContext());
                int dp = parent.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.activity_vertical_margin);
                text.setPadding(dp, dp, dp, dp);
            }
            text.setText(str);
            text.setTypeface(createTypeface(entry.typeCode));
            return text;
        }

        /**
         * A linear search for the row holding the given code. If no row matches, it falls back to
         * row 0, the lowest code on this device. For example, code 0 (Thin) saved on a newer
         * device becomes code 10 (Roboto Light) on an API 16 device.
         */
        public void selectFont(Spinner list, int code) {
            int i = 0;
            for (i = 0; i < fonts.size(); ++i) {
                if (fonts.get(i).typeCode == code) {
                    break;
                }
            }
            if (i >= fonts.size()) {
                i = 0;
            }
            list.setSelection(i);
        }
    }

    /**
     * Writes the new location and marks the segment changed, so onPause will not restore the
     * stored intent. The screen then closes at once. Choosing the value already in
     * selectedLocation does nothing.
     */
    private void setLocation(int value) {
        if (selectedLocation != value) {
            host.preferences.putInt(STGK_LOCATION, value);
            changed = true;
            setBackPressHandler();
        }
    }

    /**
     * Redraws only in the editing mode, because the main-screen mode hides the preview group.
     */
    private void updatePreview() {
        if (!isMainScreen) {
            applyAppearance((ImageView)findView(R.id.icon_preview_port),
                    (TextView)findView(R.id.text_preview_port),
                    appearance);
        }
    }

    /**
     * Copies portWidth and portHeight onto the preview group's layout params. In main-screen mode
     * it does nothing.
     */
    private void updatePortLayout() {
        if (!isMainScreen) {
            RelativeLayout l = findView(R.id.group_portrait);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)l.getLayoutParams();
            p.height = portHeight;
            p.width = portWidth;
            l.setLayoutParams(p);
        }
    }

    /**
     * Maps a font code to a system family and style. Any code not listed in the switch returns
     * null.
     */
    private static Typeface createTypeface(int fontCode) {
        Typeface res = null;
        switch (fontCode) {
            case 0: res = Typeface.create("sans-serif-thin", Typeface.NORMAL); break;
            case 5: res = Typeface.create("sans-serif-thin", Typeface.ITALIC); break;
            case 10: res = Typeface.create("sans-serif-light", Typeface.NORMAL); break;
            case 20: res = Typeface.create("sans-serif", Typeface.NORMAL); break;
            case 25: res = Typeface.create("sans-serif", Typeface.ITALIC); break;
            case 30: res = Typeface.create("sans-serif", Typeface.BOLD); break;
            case 40: res = Typeface.create("sans-serif-medium", Typeface.NORMAL); break;
            case 50: res = Typeface.create("sans-serif-black", Typeface.NORMAL); break;
            case 55: res = Typeface.create("sans-serif-black", Typeface.ITALIC); break;
            case 60: res = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL); break;
            case 70: res = Typeface.create("sans-serif-condensed", Typeface.NORMAL); break;
            case 75: res = Typeface.create("sans-serif-condensed", Typeface.ITALIC); break;
            case 80: res = Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL); break;
            case 90: res = Typeface.create("sans-serif-condensed", Typeface.BOLD); break;
            case 100: res = Typeface.create("serif", Typeface.NORMAL); break;
            case 105: res = Typeface.create("serif", Typeface.ITALIC); break;
            case 110: res = Typeface.create("serif", Typeface.BOLD); break;
            case 120: res = Typeface.create("monospace", Typeface.NORMAL); break;
            case 130: res = Typeface.create("serif-monospace", Typeface.NORMAL); break;
            case 140: res = Typeface.create("casual", Typeface.NORMAL); break;
            case 150: res = Typeface.create("cursive", Typeface.NORMAL); break;
            case 160: res = Typeface.create("cursive", Typeface.BOLD); break;
            case 170: res = Typeface.create("sans-serif-smallcaps", Typeface.NORMAL); break;
        }
        return res;
    }

    /**
     * Applies the settings to any icon and label pair; the preview here is one caller. The icon's
     * max height includes the absolute offset, so the padding added below does not shrink the icon
     * itself.
     */
    public static void applyAppearance(ImageView iconPreview, TextView textPreview,
                                 ShortcutSettings appearance) {
        iconPreview.setMaxWidth(appearance.iconSize);
        iconPreview.setMaxHeight(appearance.iconSize + Math.abs(appearance.iconOffset));
        // A non-negative icon offset pads the bottom and a negative one pads the top. For example,
        // iconOffset -12 with iconSize 48 gives a max height of 60 and 12 px of top padding.
        if (appearance.iconOffset >= 0) {
            iconPreview.setPadding(0, 0, 0, appearance.iconOffset);
        }
        else {
            iconPreview.setPadding(0, -appearance.iconOffset, 0, 0);
        }
        iconPreview.requestLayout();

        textPreview.setTextSize(appearance.textSize);
        // The text rule is reversed compared with the icon, and zero falls into the else branch.
        // An offset of 8 gives 8 px of top padding, while -8 or 0 give bottom padding of 8 or 0.
        if (appearance.textOffset > 0) {
            textPreview.setPadding(0, appearance.textOffset, 0, 0);
        }
        else {
            textPreview.setPadding(0, 0, 0, -appearance.textOffset);
        }

        textPreview.setTextColor(appearance.textColor);
        textPreview.setMaxLines(appearance.twoLines ? 2 : 1);

        // The font code is kept in the frameSize field of the settings and is resolved here.
        textPreview.setTypeface(createTypeface(appearance.frameSize));
    }

    /**
     * Builds the editing-mode fragment for one or more widget ids. onAttached sizes the preview
     * from the first id, and remove writes to every id.
     */
    public static FragmentBuilder createConfig(Single single, int... appWidgetId) {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag(SEGMENT_TAG);
        builder.setSegmentClass(SegmentWidgetAppearanceConfig.class);
        builder.setMainSegmentName(SEGMENT_TAG);
        builder.setTitle(single.getString(R.string.Widgets_appearance_title));
        builder.setRootLayoutId(R.layout.segment_widget_appearance);
        builder.putIntArray(ARG_WIDGET_ID, appWidgetId);
        return builder;
    }

    /**
     * Returns null when no widget id is parked under STGK_WIDGET_ID (value 0). Otherwise it builds
     * the main-screen-mode fragment for that id, which has no title, unlike createConfig.
     */
    public static FragmentBuilder createStoredConfig(Single single) {
        int id = single.preferences.getInt(STGK_WIDGET_ID, 0);
        if (id != 0) {
            FragmentBuilder builder = new FragmentBuilder();
            builder.setTag(SEGMENT_TAG);
            builder.setSegmentClass(SegmentWidgetAppearanceConfig.class);
            builder.setMainSegmentName(SEGMENT_TAG);
            builder.setRootLayoutId(R.layout.segment_widget_appearance);
            builder.putIntArray(ARG_WIDGET_ID, new int[] {id});
            builder.putBoolean(ARG_MAIN_SCREEN_MODE, true);
            return builder;
        }
        return null;
    }

    /**
     * Places the dialog on half of the screen according to the stored location, with the theme
     * choosing the background and dim colors.
     */
    public static DialogLayoutParams buildConfig(Single single) {
        DialogLayoutParams config = new DialogLayoutParams();
        config.setFlag(DialogLayoutParams.Flags.STATIC, false);
        config.setFlag(DialogLayoutParams.Flags.SHARED_BOUNDS, true);
        config.setFlag(8, true);
        config.setFlag(DialogLayoutParams.Flags.PERCENTAGE_COORDINATES, true);
        if (MainPrefsFragment.isDarkTheme(single.context)) {
            config.setBackgroundAlpha(0xFF303030);
            config.setDimColor(0xFFFFFFFF);
        }
        else {
            config.setBackgroundAlpha(0xFFFFFFFF);
            config.setDimColor(0xFF000000);
        }
        DialogLayoutParams.Bounds bounds = new DialogLayoutParams.Bounds();
        int location = single.preferences.getInt(STGK_LOCATION, LOCATION_TOP);
        // Top and bottom split the height at 5000 while keeping width 10000, and left and right
        // split the width at 5000 while keeping height 10000. A location that matches no case
        // leaves the bounds at their defaults.
        switch (location) {
            case LOCATION_TOP: {
                bounds.x = bounds.y = 0;
                bounds.width = 10000;
                bounds.height = 5000;
                break;
            }
            case LOCATION_BOTTOM: {
                bounds.x = 0;
                bounds.y = 5000;
                bounds.width = 10000;
                bounds.height = 5000;
                break;
            }
            case LOCATION_LEFT: {
                bounds.x = bounds.y = 0;
                bounds.width = 5000;
                bounds.height = 10000;
                break;
            }
            case LOCATION_RIGHT: {
                bounds.x = 5000;
                bounds.y = 0;
                bounds.width = 5000;
                bounds.height = 10000;
                break;
            }
        }
        config.setBounds(bounds, false);
        return config;
    }

    @SuppressLint("SetTextI18n")
    private void setSizeLabel(int labelId, int value) {
        TextView text = findView(labelId);
        // Only the text size label uses sp, matching the unit TextView.setTextSize uses by
        // default. Sizes and offsets use px.
        text.setText(value + (labelId == R.id.text_textSize ? " sp" : " px"));
    }

    /**
     * A SeekBar runs from 0 to max, so the range is shifted by min. For text size 6..36 with an
     * initial value of 14, the bar gets max 30 and progress 8, and onProgressChanged adds 6 back.
     */
    @SuppressLint("DefaultLocale")
    private void setupSeekBar(int id, int min, int max, int initial, int labelId) {
        SeekBar seek = findView(id);
        seek.setMax(max - min);
        seek.setProgress(initial - min);
        // The listener is attached after the initial progress is set, so setting it up does not
        // fire onProgressChanged and does not call saveSize.
        seek.setOnSeekBarChangeListener(this);
        if (labelId != -1) {
            ((TextView)findView(labelId)).setText(String.format("%d px", initial));
        }
    }

    /**
     * Saves the entry first and then rebuilds its RemoteViews from that entry, so the home screen
     * shows exactly what was stored.
     */
    private static void updateWidget(Single single, WidgetStore.WidgetEntry entry) {
        AppWidgetManager manager = AppWidgetManager.getInstance(single.context);
        GlobalDbHelper.fromServices(single).widgets.saveWidget(entry, false);
        RemoteViews views = WidgetHandler.createViews(single.context, entry);
        manager.updateAppWidget(entry.widgetId, views);
    }

    /**
     * Parks the widget id and its current intent as a URI in preferences before replacing the
     * intent with the configure action. This lets restoreConfig put the original back if the
     * main-screen session ends without a change.
     */
    public static void saveWidget(Single single, WidgetStore.WidgetEntry entry) {
        single.preferences.edit()
                .putInt(STGK_WIDGET_ID, entry.widgetId)
                .putString(STGK_INTENT, entry.intent.toUri(0))
                .apply();
        entry.intent = new Intent("shortcuthelper.intent.action.WIDGET_CONFIGURE");
        entry.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        updateWidget(single, entry);
    }

    @SuppressLint("InlinedApi")
    public static void restoreConfig(Single single) {
        // An id of 0 means nothing is parked, so the call returns at once.
        int id = single.preferences.getInt(STGK_WIDGET_ID, 0);
        if (id != 0) {
            String line = single.preferences.getString(STGK_INTENT, null);
            // Each failure branch logs and returns without clearing STGK_WIDGET_ID, so the parked
            // id stays set for a later call.
            if (line == null) {
                single.logger.error(single, "Null intent while restore widget main screen configuration!");
                return;
            }

            Intent intent = null;
            try {
                intent = Intent.parseUri(line, Intent.URI_ALLOW_UNSAFE);
            }
            catch (URISyntaxException exc) {
                single.logger.logException("Fail to parse stored intent", exc);
                return;
            }

            WidgetStore.WidgetEntry entry = GlobalDbHelper.fromServices(single).widgets.getWidget(id);
            if (entry == null) {
                single.logger.error(single, "Fail to find wrapper while restore widget main screen configuration");
                return;
            }

            AppWidgetManager manager = AppWidgetManager.getInstance(single.context);
            // Puts the parked intent back on the stored entry, then saves it and pushes fresh
            // views, the same steps updateWidget performs.
            entry.intent = intent;
            GlobalDbHelper.fromServices(single).widgets.saveWidget(entry, false);
            RemoteViews views = WidgetHandler.createViews(single.context, entry);
            manager.updateAppWidget(entry.widgetId, views);
            // Clearing the id last means a repeated restore, or a later createStoredConfig, finds
            // nothing to do.
            single.preferences.putInt(STGK_WIDGET_ID, 0);
        }
    }

    @SuppressLint("InlinedApi")
    private void loadWidgetSize(int id) {
        boolean isPortrait = !host.utils.isLandscape();
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(host.context).getAppWidgetInfo(id);
        int minWidth = info.minWidth;
        int minHeight = info.minHeight;
        // On old API we will have no information about widget size.
        Bundle options = null;
        if (Build.VERSION.SDK_INT >= 16) {
            options = AppWidgetManager.getInstance(host.context).getAppWidgetOptions(id);
        }
        if ((options != null) && (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0)) {
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            // Portrait uses the narrow width and the tall height, and landscape uses the wide
            // width and the short height, matching how a launcher lays out the cell in each
            // orientation.
            if (isPortrait) {
                widgetWidth = minWidth;
                widgetHeight = maxHeight;
            }
            else {
                widgetWidth = maxWidth;
                widgetHeight = minHeight;
            }
        }
        else {
            widgetWidth = minWidth;
            widgetHeight = minHeight;
        }
        host.logger.debug(this, "Size = " + widgetWidth + ":" + widgetHeight);
    }

    /**
     * Draws a rounded-rectangle outline of the half of a square that the location names, and uses
     * it as the button image. For a size of 48 px the inset is 4 and the stroke is 1, so the top
     * icon spans from (4,4) to (44,24).
     */
    private void drawLocationIcon(int id, int location) {
        ImageView view = findView(id);
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        final int size = host.context.getResources().getDimensionPixelSize(
                R.dimen.default_icon_size);
        paint.setStrokeWidth((float)size / 48.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(darkTheme ? 0xFFFFFFFF : 0xFF000000);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        final float inset = (float)size / 12.0f;
        RectF bounds = new RectF();
        switch (location) {
            case LOCATION_TOP: {
                bounds.top = bounds.left = inset;
                bounds.right = size - inset;
                bounds.bottom = (float)size / 2.0f;
                break;
            }
            case LOCATION_BOTTOM: {
                bounds.left = inset;
                bounds.top = (float)size / 2.0f;
                bounds.bottom = bounds.right = size - inset;
                break;
            }
            case LOCATION_LEFT: {
                bounds.top = inset;
                bounds.left = inset;
                bounds.right = (float)size / 2.0f;
                bounds.bottom = size - inset;
                break;
            }
            case LOCATION_RIGHT: {
                bounds.top = inset;
                bounds.left = (float)size / 2.0f;
                bounds.bottom = bounds.right = size - inset;
                break;
            }
        }
        canvas.drawRoundRect(bounds, inset, inset, paint);
        view.setImageBitmap(bitmap);
        // The theme's colors are swapped between the background and the strokes, so the drawn
        // outline contrasts with the button.
        view.setBackgroundDrawable(RepresentationEditor.createButtonBackground(host,
                darkTheme ? 0xFF000000 : 0xFFFFFFFF,
                darkTheme ? 0xFFFFFFFF : 0xFF000000));
        // Marks this button as selected when it matches the location read in onAttached.
        view.setSelected(location == selectedLocation);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        int[] widgetId = arguments.getIntArray(SegmentWidgetAppearanceConfig.ARG_WIDGET_ID);
        isMainScreen = arguments.getBoolean(SegmentWidgetAppearanceConfig.ARG_MAIN_SCREEN_MODE);
        // This dimension serves as the default width and height of the preview, as the offset and
        // size range in setRootView, and as the shift in onProgressChanged, so those three stay
        // consistent.
        defaultPortHeight = host.context.getResources().getDimensionPixelSize(R.dimen.widget_height_port);
        if (isMainScreen) {
            selectedLocation = host.preferences.getInt(STGK_LOCATION, LOCATION_TOP);
            darkTheme = MainPrefsFragment.isDarkTheme(host.context);
        }
        else {
            portHeight = host.preferences.getInt(STGK_PORT_HEIGHT, defaultPortHeight);
            portWidth = host.preferences.getInt(STGK_PORT_WIDTH, defaultPortHeight);
        }
        this.fontAdapter = new FontAdapter();

        // Only the first id is used for sizing and for loading the appearance. A missing array, an
        // empty array or a leading 0 means the default shortcut appearance is edited.
        if ((widgetId != null) && (widgetId.length != 0) && (widgetId[0] != 0)) {
            int id = widgetId[0];
            loadWidgetSize(id);
            // Translate dp size to px.
            final float dp = host.context.getResources().getDisplayMetrics().density;
            // The options sizes are in dp. For example, 110 dp at density 2.0 gives a 220 px
            // preview width, which replaces the value read from preferences.
            portWidth = Math.round(widgetWidth * dp);
            portHeight = Math.round(widgetHeight * dp);
            isNewWidget = false;
            WidgetStore.WidgetEntry info = GlobalDbHelper.fromServices(host).widgets.getWidget(id);
            // When the widget has no stored entry, default settings are loaded and closing is
            // scheduled on the main thread. iconBitmap and appName stay unset.
            if (info != null) {
                appearance = ShortcutSettings.fromIntent(info.appearance);
                iconBitmap = info.icon;
                appName = info.name;
            }
            else {
                host.logger.error(this, "Fail to find appropriate info for widget with id = " + id);
                appearance = MainPrefsFragment.loadShortcut(host, 0);
                TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        setBackPressHandler();
                    }
                });
            }
        }
        else {
            // Widget id is null so we should use default appearance.
            appearance = MainPrefsFragment.loadShortcut(host, 0);
            appName = getString(R.string.MainMenu_ShortcutApp);
        }
        // Starts periodic saving through the Store methods below, twice as often in main-screen
        // mode.
        DynamicSaveSegment saver = new DynamicSaveSegment(this, null);
        saver.setIntervalMs(isMainScreen ? 500 : 1000);
        saver.startSaving();
    }

    @Override
    public void onPause() {
        // When no location was chosen, the widget gets back the intent that saveWidget parked.
        if (!changed) {
            restoreConfig(host);
        }
        super.onPause();
        // Tells every listener the outcome: one callback name when a location was chosen, another
        // when it was not.
        getCallbackController().dispatchToAll(changed ?
                "27120c78-c3ea-43ba-a56c-a5fa5e9fdfd1" : "96734b70-2920-44a3-8cf5-c57c080bc67a");
    }

    @ClickCallback(R.id.button_location_left)
    public boolean onLeftClick(CallbackController builder) {
        setLocation(LOCATION_LEFT);
        return true;
    }

    @ClickCallback(R.id.button_location_bottom)
    public boolean onBottomClick(CallbackController builder) {
        setLocation(LOCATION_BOTTOM);
        return true;
    }

    @ClickCallback(R.id.button_location_right)
    public boolean onRightClick(CallbackController builder) {
        setLocation(LOCATION_RIGHT);
        return true;
    }

    @ClickCallback(R.id.button_location_top)
    public boolean onTopClick(CallbackController builder) {
        setLocation(LOCATION_TOP);
        return true;
    }

    @ClickCallback(R.id.button_close)
    public boolean onSaveClick(CallbackController builder) {
        setBackPressHandler();
        return true;
    }

    /**
     * Receives the color picker's result. It accepts only the dialog shown by onClick and returns
     * false for any other.
     */
    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onTextColorResult(CallbackController builder) {
        if (builder.hasName(TEXT_COLOR_DIALOG_TAG)) {
            // The chosen color arrives as the request code of the result.
            appearance.textColor = builder.getRequestCode();
            ViewColorSelector view = findView(R.id.view_textColor);
            view.setColor(appearance.textColor);
            updatePreview();
            return true;
        }
        return false;
    }

    @Override
    protected void setRootView(View v) {
        super.setRootView(v);
        // Main-screen mode hides the preview and shows the location buttons. The seek bars below
        // are set up in both modes.
        if (isMainScreen) {
            findView(R.id.group_preview).setVisibility(View.GONE);
            findView(R.id.group_control).setVisibility(View.VISIBLE);
            setDefaultClickListeners(new int[] {
                    R.id.button_close,
                    R.id.button_location_top,
                    R.id.button_location_bottom,
                    R.id.button_location_left,
                    R.id.button_location_right});
            drawLocationIcon(R.id.button_location_top, LOCATION_TOP);
            drawLocationIcon(R.id.button_location_bottom, LOCATION_BOTTOM);
            drawLocationIcon(R.id.button_location_left, LOCATION_LEFT);
            drawLocationIcon(R.id.button_location_right, LOCATION_RIGHT);
        }
        else {
            ImageView iconPreview = findView(R.id.icon_preview_port);
            BitmapScaler scaler = new BitmapScaler(host.context);
            Bitmap bitmap = null;
            // Without a stored widget icon, the app's design icon is used. Either source is scaled
            // by 2 for the preview.
            if (this.iconBitmap == null) {
                scaler.setIcon(R.drawable.ic_design_icon);
                scaler.setScale(2.0f);
                bitmap = scaler.build();
            } else {
                scaler.setBitmap(this.iconBitmap);
                scaler.setScale(2.0f);
                bitmap = scaler.build();
            }
            iconPreview.setImageBitmap(bitmap);

            TextView textPreview = findView(R.id.text_preview_port);
            textPreview.setText(appName);
        }

        final int maxWidth = host.context.getResources().getDimensionPixelSize(
                R.dimen.widget_width_land);
        final int maxHeight = defaultPortHeight;

        // The icon size ranges from 10 to twice the launcher icon size. Both offsets span plus or
        // minus the portrait height, so for a height of 200 the bar max is 400 and progress 150
        // means -50.
        setupSeekBar(R.id.seekBar_iconSize, 10, host.utils.getIconSize(0) * 2, appearance.iconSize, R.id.text_iconSize);
        setupSeekBar(R.id.seekBar_iconOffset, -maxHeight, maxHeight, appearance.iconOffset, R.id.text_iconOffset);
        setupSeekBar(R.id.seekBar_textSize, 6,
                36, appearance.textSize, R.id.text_textSize);
        setupSeekBar(R.id.seekBar_textOffset, -maxHeight, maxHeight, appearance.textOffset, R.id.text_textOffset);

        // Width and height start at half the portrait height. Width may grow to the landscape
        // width dimension, and height only to the portrait height.
        setupSeekBar(R.id.seekBar_width, maxHeight/2, maxWidth, portWidth, -1);
        setupSeekBar(R.id.seekBar_height, maxHeight/2, maxHeight, portHeight, -1);

        Spinner list = findView(R.id.spinner_fontName);
        list.setAdapter(fontAdapter);
        // Selects the spinner row before the listener is attached. If the saved code is missing on
        // this device, row 0 is shown instead.
        fontAdapter.selectFont(list, appearance.frameSize);
        list.setOnItemSelectedListener(this);

        CheckBox checkBox = findView(R.id.checkbox_twoLines);
        checkBox.setChecked(appearance.twoLines);
        checkBox.setOnCheckedChangeListener(this);

        ViewColorSelector view = findView(R.id.view_textColor);
        view.setColor(appearance.textColor);
        view.setOnClickListener(this);

        updatePreview();
        updatePortLayout();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each case reverses the min shift used in setupSeekBar. The offset bars and the size bars
        // use the same dimension as their minimum, so a bar at progress 0 maps back to its
        // minimum.
        final int defaultHeight = defaultPortHeight;
        switch (seekBar.getId()) {
            case R.id.seekBar_iconSize: {
                appearance.iconSize = progress + 10;
                setSizeLabel(R.id.text_iconSize, appearance.iconSize);
                updatePreview();
                break;
            }
            case R.id.seekBar_iconOffset: {
                appearance.iconOffset = progress - defaultHeight;
                setSizeLabel(R.id.text_iconOffset, appearance.iconOffset);
                updatePreview();
                break;
            }
            case R.id.seekBar_textSize: {
                appearance.textSize = progress + 6;
                setSizeLabel(R.id.text_textSize, appearance.textSize);
                updatePreview();
                break;
            }
            case R.id.seekBar_textOffset: {
                appearance.textOffset = progress - defaultHeight;
                setSizeLabel(R.id.text_textOffset, appearance.textOffset);
                updatePreview();
                break;
            }
            case R.id.seekBar_width: {
                // Width and height changes are written to preferences at once and resize the
                // preview group. They do not touch appearance.
                portWidth = progress + defaultHeight/2;
                saveSize();
                break;
            }
            case R.id.seekBar_height: {
                portHeight = progress + defaultHeight/2;
                saveSize();
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing to do.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing to do.
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the font code taken from the item id, not the position, so the value stays valid
        // if the list order changes.
        appearance.frameSize = (int)fontAdapter.getItemId(position);
        updatePreview();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do.
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        appearance.twoLines = isChecked;
        updatePreview();
    }

    @Override
    public void onClick(View v) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setColor(appearance.textColor);
        dialog.setTitle(host.getString(R.string.Widgets_appearance_textColor));
        dialog.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
        dialog.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Select));
        dialog.show(manager.getFragmentManager(), TEXT_COLOR_DIALOG_TAG);
    }

    @Override
    public Object save(String key) {
        return appearance.clone();
    }

    /**
     * This is where the edited appearance is written. New-widget mode writes shortcut slot 0.
     * Otherwise each stored widget id is updated and redrawn, and ids without an entry are
     * skipped.
     */
    @Override
    public void remove(String key) {
        if (isNewWidget) {
            MainPrefsFragment.saveShortcut(host, appearance, 0);
        }
        else {
            int[] ids = arguments.getIntArray(ARG_WIDGET_ID);
            if (ids != null) {
                for (int id : ids) {
                    WidgetStore store = GlobalDbHelper.fromServices(host).widgets;
                    WidgetStore.WidgetEntry entry = store.getWidget(id);
                    if (entry != null) {
                        // The settings are stored on the entry as an intent, the same form that
                        // onAttached reads back with fromIntent.
                        entry.appearance = appearance.toIntent();
                        store.saveWidget(entry, false);
                        AppWidgetManager manager = AppWidgetManager.getInstance(host.context);
                        RemoteViews views = WidgetHandler.createViews(host.context, entry);
                        manager.updateAppWidget(entry.widgetId, views);
                    }
                }
            }
        }
    }

    @Override
    public Object load(String key) {
        return appearance;
    }

    /**
     * Uses a single preferences edit, so width and height are applied together.
     */
    private void saveSize() {
        host.preferences.edit()
                .putInt(STGK_PORT_WIDTH, portWidth)
                .putInt(STGK_PORT_HEIGHT, portHeight)
                .apply();
        updatePortLayout();
    }

    public static final String TEXT_COLOR_DIALOG_TAG = "textColorDialog";

    public static final String ARG_WIDGET_ID = "widget_id";
    public static final String ARG_MAIN_SCREEN_MODE = "mainScreenMode";
    public static final String SEGMENT_TAG = "SegmentWidgetAppearanceConfig";

    /**
     * Preference keys for the preview group size. saveSize writes them, and onAttached reads them
     * in editing mode.
     */
    public static final String STGK_PORT_WIDTH = "46e796a2-24af-4118-bfb1-553908a08596";
    public static final String STGK_PORT_HEIGHT = "01ed9979-d6bb-415b-9721-e255e30fcc16";
    // Id of the widget configured from the main screen.
    public static final String STGK_WIDGET_ID = "31410dcf-a8b7-406f-8853-b87a2a9230e0";
    // Location of the segment on the main screen.
    public static final String STGK_LOCATION = "e3d999cb-2d06-4ae9-9969-3576ad3a7fac";
    // Used to restore widget state if fragment was closed without save.
    public static final String STGK_INTENT = "2ceaa1b3-c533-4571-a3b1-f6b51643be48";

    /**
     * Location values stored under STGK_LOCATION. buildConfig and drawLocationIcon switch on them.
     */
    public static final int LOCATION_TOP = 0;
    public static final int LOCATION_BOTTOM = 1;
    public static final int LOCATION_LEFT = 2;
    public static final int LOCATION_RIGHT = 3;

    /**
     * The widget size reported by AppWidgetManager, as set by loadWidgetSize. onAttached converts
     * it to pixels.
     */
    int widgetWidth;
    int widgetHeight;
}
