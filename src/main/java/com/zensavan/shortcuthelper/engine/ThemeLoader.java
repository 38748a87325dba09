/*
 * Keeps a ThemeStore in step with installed theme packages, meaning packages that answer the
 * action and category pairs listed in the app resources. startLoading runs one background sync at
 * a time. The sync compares each package's version with the stored copy and reparses new or
 * changed packages: icon, preview and wallpaper names come from XML files, string arrays and fixed
 * names, and are resolved to drawable ids before saving. Stored themes whose package no longer
 * answers are deleted. The scratch sets are shared by every parse method during loadTheme.
 * Wallpaper intents rely on wallpaperMode and maxDensity, which are set once, on the first load.
 */
package com.zensavan.shortcuthelper.engine;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.ThemeStore;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import app.dialog.ResumeChecker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemeLoader implements ResumeChecker.IntervalListener {
    /**
     * Added to every package's icon names before resolving, so a package holding any of these
     * drawables has at least one icon even when it ships no icon lists.
     */
    private static final String[] defaultDrawables =
            { "adw_settings","adw_adwsettings","adw_lock","adw_arrange","adw_resize","adw_wallpaper",
                    "adw_actions","adw_shirtcut","adw_customshirtcut","adw_widget", "adw_folder" };

    /**
     * Merged into the preview names, so a drawable called theme_preview always becomes a preview
     * when present.
     */
    private static final String[] previewDrawables =
            new String[]{ "theme_preview" };

    /**
     * Fixed cache id for wallpaper bitmaps in app.imageCache. It is cleared on the first load of each
     * instance.
     */
    private static final UUID cacheId = UUID.fromString("98faf2c2-12b6-469a-955b-bbe0260d0e8e");
    /**
     * Package names of known themes. Null until the first sync seeds it from the store, and
     * returned as is by getThemes. Being copy-on-write, it lets callers iterate while a sync adds
     * or removes entries.
     */
    private CopyOnWriteArrayList<String> themePackages;
    /**
     * Scratch sets for one package, created at the start of loadTheme and nulled after each
     * package in syncThemes. The parse methods add to them, so they may only run inside loadTheme.
     */
    private HashSet<String> iconDrawables;
    private HashSet<String> previewImages;
    private HashSet<String> wallpapers;
    private ThemeStore themeStore;
    private PackageManager packageManager;
    /**
     * loading stops two syncs from overlapping. initialized makes computeMaxDensity run only on
     * the first load.
     */
    private boolean loading = false;
    private boolean initialized = false;
    /**
     * Density used for theme drawables on tablets. Null means drawables load at the device's
     * default density.
     */
    private Integer maxDensity;
    // 0 - no wallpaper intent, 1 - crop and set wallpaper, 2 - attach data
    private int wallpaperMode = 0;

    private ShortcutHelperApp app;
    /**
     * Changed only through addProgress: seeded with the stored theme count on the first sync, then
     * +1 for each new theme and minus each dropped one.
     */
    private int totalThemes = 0;


    /**
     * Package-private; other code reaches the instance through from().
     */
    ThemeLoader(ShortcutHelperApp app) {
        this.app = app;
        this.packageManager = app.context.getPackageManager();
        this.themeStore = app.dbHelper.themes;
    }

    /**
     * The flag is tested and set under the lock, so of two concurrent calls only one starts a sync
     * and the other returns at once.
     */
    public void startLoading() {
        synchronized (this) {
            if (loading) {
                return;
            }

            loading = true;
        }

        TaskExecutor.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // First-run setup happens inside the task, so the wallpaper probe and density work
                // stay off the calling thread.
                if (!initialized) {
                    initialized = true;
                    computeMaxDensity();
                }

                // One update is posted while loading is still true and one after it is cleared, so
                // isLoading reads differently at the two signals.
                postUpdate();

                syncThemes();

                // Cleared under the same lock that startLoading uses; isLoading reads it under
                // that lock too.
                synchronized (ThemeLoader.this){
                    loading = false;
                }

                postUpdate();
            }
        });
    }

    /**
     * Runs once per instance. It drops wallpaper bitmaps cached under cacheId by earlier runs and
     * sets wallpaperMode. On tablets it raises drawable density by half, capped at 480. For
     * example, 320 dpi becomes 480 and 240 becomes 360, while 400 would give 600 and is capped to
     * 480. At 480 or above maxDensity stays null.
     */
    private void computeMaxDensity() {
        app.imageCache.evict(cacheId);
        detectWallpaperIntents();

        if (app.utils.isTablet()) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setToDefaults();
            int densityDpi = displayMetrics.densityDpi;

            if (densityDpi < 480) {
                densityDpi = 3 * densityDpi / 2;
                maxDensity = densityDpi <= 480 ? densityDpi : 480;
            }
        }
    }

    /**
     * Reads optional resources from the theme package. The icon_pack and theme_iconpack arrays add
     * icon names, the wallpapers and wallpaperlist arrays add wallpaper names, and the
     * default_wallpaper string adds one more. getIdentifier returns 0 for an absent name, which
     * skips that source.
     */
    private void collectDefaultResources(Resources resources, String packageName) {
        int idResource = resources.getIdentifier("icon_pack", "array", packageName);

        if (idResource != 0) {
            String[] resIcons = resources.getStringArray(idResource);

            if (resIcons.length != 0) {
                Collections.addAll(iconDrawables, resIcons);
            }
        }

        idResource = resources.getIdentifier("theme_iconpack", "array", packageName);

        if (idResource != 0) {
            String[] resIcons = resources.getStringArray(idResource);

            if (resIcons.length != 0) {
                Collections.addAll(iconDrawables, resIcons);
            }
        }

        idResource = resources.getIdentifier("wallpapers", "array", packageName);

        if (idResource != 0) {
            String[] resIcons = resources.getStringArray(idResource);

            if (resIcons.length != 0) {
                Collections.addAll(wallpapers, resIcons);
            }
        }

        idResource = resources.getIdentifier("wallpaperlist", "array", packageName);

        if (idResource != 0) {
            String[] resIcons = resources.getStringArray(idResource);

            if (resIcons.length != 0) {
                Collections.addAll(wallpapers, resIcons);
            }
        }

        idResource = resources.getIdentifier("default_wallpaper", "string", packageName);

        if (idResource != 0) {
            wallpapers.add(resources.getString(idResource));
        }
    }

    /**
     * Adds the image attribute of each ThemePreview tag in theme_resources to previewImages; theme
     * is not modified here.
     */
    private void parseThemeResources(Resources resources, String packageName, ThemeStore.Theme theme) {
        XmlPullParser xmlPullParser = openThemeXml(resources, "theme_resources", packageName);

        if (xmlPullParser == null) {
            return;
        }

        try {
            // This first next() consumes the start-document event, so the loop starts from the
            // first event after it. The other parse methods do the same.
            xmlPullParser.next();

            for (int eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()
                 ) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();

                    switch (tag) {
                        case "ThemePreview": {
                            if (xmlPullParser.getAttributeValue(null, "image") != null) {
                                previewImages.add(xmlPullParser.getAttributeValue(null, "image"));
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception exception) {
            app.logger.logException("While parse theme_resources in theme", exception);
        }
        finally {
            closeParser(xmlPullParser);
        }
    }


    /**
     * Increments the tracker under a fixed id with the arguments shown; startLoading calls it at
     * the start and end of each sync.
     */
    private void postUpdate() {
        app.tracker.increment(UUID.fromString("d964d20b-ffc5-4033-b318-09a6c1934063"), null, 1000);
    }

    /**
     * Adds the name attribute of every item tag in appmap to iconDrawables.
     */
    private void parseAppMap(Resources resources, String packageName) {
        XmlPullParser xmlPullParser = openThemeXml(resources, "appmap", packageName);

        if (xmlPullParser == null) {
            return;
        }

        try {
            xmlPullParser.next();

            for (int eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()
                 ) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();

                    switch (tag) {
                        case "item": {
                            String attribute = xmlPullParser.getAttributeValue(null, "name");

                            if (attribute != null) {
                                iconDrawables.add(attribute);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception exception) {
            app.logger.logException("While parse drawable in theme", exception);
        }
        finally {
            closeParser(xmlPullParser);
        }
    }

    /**
     * Walks themecfg. read records the open tag (1 for themeName, 2 for themeInfo) and any end tag
     * resets it to 0. As a result, only text directly inside themeInfo sets theme.description: for
     * example, <themeInfo>Dark icons</themeInfo> gives "Dark icons". Attributes whose names start
     * with img on preview tags go to previewImages.
     */
    private void parseThemeConfig(Resources resources, String packageName, ThemeStore.Theme theme) {
        XmlPullParser xmlPullParser = openThemeXml(resources, "themecfg", packageName);

        if (xmlPullParser == null) {
            return;
        }

        try {
            xmlPullParser.next();

            int read = 0;
            for (int eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()
                 ) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();

                    switch (tag) {
                        case "themeName": {
                            read = 1;
                            break;
                        }

                        case "themeInfo": {
                            read = 2;
                            break;
                        }

                        case "preview": {
                            int count = xmlPullParser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String attrName = xmlPullParser.getAttributeName(i);

                                if (attrName.startsWith("img")) {
                                    previewImages.add(xmlPullParser.getAttributeValue(i));
                                }
                            }
                        }

                        default:
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    read = 0;
                }

                if (eventType == XmlPullParser.TEXT) {
                    if (read == 2) {
                        theme.description = xmlPullParser.getText();
                    }
                }
            }
        }
        catch (Exception exception) {
            app.logger.logException("While parse themecfg in theme", exception);
        }
        finally {
            closeParser(xmlPullParser);
        }
    }

    /**
     * Removes the package from the list and removes the tracker entry for that package under a
     * fixed id.
     */
    private void removeTheme(String packageName) {
        themePackages.remove(packageName);
        app.tracker.remove(UUID.fromString("76b594e8-eac8-40d6-b945-0519ba239c2f"), packageName);
    }

    /**
     * Returns the instance held by the application object. The argument must be a
     * ShortcutHelperApp, otherwise the cast throws ClassCastException.
     */
    static public ThemeLoader from(Single context) {
        ShortcutHelperApp app = (ShortcutHelperApp) context;
        return app.themeLoader;
    }

    /**
     * Linear search by package name; returns null when the package has no stored theme.
     */
    private ThemeStore.Theme findTheme(ArrayList<ThemeStore.Theme> themes, String packageName) {
        for (ThemeStore.Theme item : themes) {
            if (item.packageName.equals(packageName)) {
                return item;
            }
        }

        return null;
    }


    private String joinDrawableIds(HashSet<String> values, Resources resources, String packageName) {
        return joinDrawableIds(values, resources, packageName, null, null);
    }

    /**
     * Resolves each name to a drawable id in the theme package. Names that are unknown (id 0) or
     * that resolve to an id already taken are skipped. Names are sorted first, so the order is
     * stable: if "a" resolves to 5 and "b" to 7, the result is "5,7". When ids is given, ids and
     * matching names fill the lists and the result is null. It is also null when nothing resolves.
     */
    private String joinDrawableIds(HashSet<String> values,
                                   Resources resources,
                                   String packageName,
                                   ArrayList<String> names,
                                   ArrayList<Integer> ids) {
        StringBuilder stringBuilder = new StringBuilder();
        HashSet<Integer> added = new HashSet<>();
        ArrayList<String> valuesList = new ArrayList<>(values);
        Collections.sort(valuesList);

        for (String iconDrawable : valuesList) {
            int drawableId = resources.getIdentifier(iconDrawable, "drawable", packageName);

            if ((drawableId != 0) && !added.contains(drawableId)) {
                added.add(drawableId);

                if (ids != null) {
                    ids.add(drawableId);
                } else {
                    if (stringBuilder.length() != 0) {
                        stringBuilder.append(",");
                    }

                    stringBuilder.append(drawableId);
                }

                if (names != null) {
                    names.add(iconDrawable);
                }
            }
        }

        return stringBuilder.length() == 0 ? null : stringBuilder.toString();
    }

    /**
     * Adds the drawable attribute of each item tag in appfilter to iconDrawables.
     */
    private void parseAppFilter(Resources resources, String packageName) {
        XmlPullParser xmlPullParser = openThemeXml(resources, "appfilter", packageName);

        if (xmlPullParser == null) {
            return;
        }

        try {
            xmlPullParser.next();

            for (int eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()
                 ) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();

                    switch (tag) {
                        case "item": {
                            String attribute = xmlPullParser.getAttributeValue(null, "drawable");

                            if (attribute != null) {
                                iconDrawables.add(attribute);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception exception) {
            app.logger.logException("While parse drawable in theme", exception);
        }
        finally {
            closeParser(xmlPullParser);
        }
    }

    /**
     * Looks for the named XML in the theme package: first res/xml, then assets/<name>.xml, then
     * res/raw. Returns a parser, or null when none opens. Only the res/xml route yields an
     * XmlResourceParser, which is the only type closeParser closes.
     */
    private XmlPullParser openThemeXml(Resources resources, String name, String packageName) {
        int idResource = resources.getIdentifier(name, "xml", packageName);

        XmlPullParser xmlPullParser = null;

        if (idResource != 0) {
            xmlPullParser = resources.getXml(idResource);
        } else {
            try {
                AssetManager assetManager = resources.getAssets();
                InputStream stream = assetManager.open(name + ".xml");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xmlPullParser = factory.newPullParser();
                xmlPullParser.setInput(stream, null);
            }
            catch (Exception exception) {
                // Any failure here, including a missing asset, moves on to the raw lookup.
                xmlPullParser = null;
            }

            if (xmlPullParser == null) {
                int id = resources.getIdentifier(name, "raw", packageName);
                if (id != 0) {
                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

                        factory.setNamespaceAware(true);
                        xmlPullParser = factory.newPullParser();

                        xmlPullParser.setInput(resources.openRawResource(id), null);
                    }
                    catch (XmlPullParserException exception) {
                        app.logger.logException("", exception);
                        xmlPullParser = null;
                    }
                }
            }
        }

        return xmlPullParser;
    }

    /**
     * Adds delta to totalThemes and increments the tracker under a fixed id. A zero delta does
     * neither.
     */
    private void addProgress(int delta) {
        if (delta == 0) {
            return;
        }

        totalThemes = totalThemes + delta;
        app.tracker.increment(UUID.fromString("e4ce9dd2-7c13-4c19-a819-8c903c7251ab"), null, 3000);
    }

    /**
     * Fallbacks that run after the XML parsers. If description is still null, it is taken from the
     * theme_info string, then from theme_ad_msg. Strings theme_preview1 through theme_preview6 add
     * preview names.
     */
    private void applyThemeDefaults(Resources resources, String packageName, ThemeStore.Theme theme) {
        if (theme.description == null) {
            int idDesc2 = resources.getIdentifier("theme_info", "string", packageName);
            if (idDesc2 != 0) {
                theme.description = resources.getString(idDesc2);
            }
        }

        if (theme.description == null) {
            int idDesc2 = resources.getIdentifier("theme_ad_msg", "string", packageName);

            if (idDesc2 != 0) {
                theme.description = resources.getString(idDesc2);
            }
        }

        for (int i = 1; i < 7; i++) {
            int idPreview = resources.getIdentifier("theme_preview" + i, "string", packageName);

            if (idPreview != 0) {
                previewImages.add(resources.getString(idPreview));
            }
        }
    }

    /**
     * Adds the package at most once, then removes the tracker entry for that package under a fixed
     * id.
     */
    private void registerTheme(String packageName) {
        if (!themePackages.contains(packageName)) {
            themePackages.add(packageName);
        }

        app.tracker.remove(UUID.fromString("cd870962-d5fd-432e-b2c4-8bac17026fbc"), packageName);
    }

    /**
     * Reparses one package. It fills the scratch sets and resolves icon names to ids. Only when at
     * least one icon resolves does it read the config files, title, previews and wallpapers and
     * assign a fresh cacheId. theme.wallpapers is set only inside that branch, so in practice
     * saving depends on icons resolving. A stored package that no longer qualifies is deleted.
     */
    private void loadTheme(String packageName, int version, ThemeStore.Theme oldTheme) throws PackageManager.NameNotFoundException {
        iconDrawables = new HashSet<>();
        previewImages = new HashSet<>();
        wallpapers = new HashSet<>();

        // Throws NameNotFoundException if the package is gone; syncThemes catches it and moves on
        // to the next package.
        Resources resources = packageManager.getResourcesForApplication(packageName);

        ThemeStore.Theme theme = new ThemeStore.Theme();

        theme.packageName = packageName;
        theme.version = version;

        parseDrawable(resources, packageName);
        collectDefaultResources(resources, packageName);
        parseAppMap(resources, packageName);
        parseAppFilter(resources, packageName);

        Collections.addAll(iconDrawables, defaultDrawables);

        ArrayList<String> iconDrawableNames = new ArrayList<>();
        ArrayList<Integer> iconDrawableIds = new ArrayList<>();

        // Called only to fill the two lists; the return value is always null here because ids is
        // passed.
        joinDrawableIds(iconDrawables, resources, packageName, iconDrawableNames, iconDrawableIds);

        if (iconDrawableNames.size() > 0) {
            parseThemeConfig(resources, packageName, theme);
            parseThemeInfo(resources, packageName, theme);
            parseThemeResources(resources, packageName, theme);
            applyThemeDefaults(resources, packageName, theme);

            // If no parser set a title, the title falls back to the package's application label.
            if (theme.title == null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                theme.title = packageManager.getApplicationLabel(applicationInfo).toString();
            }

            Collections.addAll(previewImages, previewDrawables);
            theme.preview = joinDrawableIds(previewImages, resources, packageName);
            theme.wallpapers = joinDrawableIds(wallpapers, resources, packageName);
            // The reloaded theme gets its own image cache id; the previous theme's id is evicted
            // just below.
            theme.cacheId = UUID.randomUUID();
        }

        if ((iconDrawableNames.size() > 0) || (theme.wallpapers != null)) {
            // For an existing theme the old cached images are evicted; a new theme raises the
            // count instead.
            if (oldTheme != null) {
                app.imageCache.evict(oldTheme.cacheId);
            } else {
                addProgress(1);
            }

            themeStore.saveTheme(theme);
            themeStore.saveThemeIcons(theme.id, iconDrawableNames, iconDrawableIds);
            registerTheme(packageName);
        } else if (oldTheme != null) {
            addProgress(-1);
            app.imageCache.evict(oldTheme.cacheId);
            themeStore.deleteTheme(packageName);
            removeTheme(packageName);
        }
    }

    /**
     * Only resource parsers are closed; stream-based parsers pass through unchanged.
     */
    private void closeParser(XmlPullParser parser) {
        if (parser instanceof XmlResourceParser) {
            ((XmlResourceParser) parser).close();
        }
    }

    /**
     * Reconciles stored themes with the packages that answer the configured theme intents. The
     * first call seeds themePackages and the count from the store. Each answering package is
     * loaded if it is new, reloaded if its version differs, and removed from themes in both of
     * those cases. Whatever remains in themes at the end has no answering package and is deleted.
     */
    private void syncThemes() {
        ArrayList<ThemeStore.Theme> themes  = themeStore.getAllThemes();

        if (themePackages == null) {
            addProgress(themes.size());
            themePackages = new CopyOnWriteArrayList<>();

            for (ThemeStore.Theme theme : themes) {
                registerTheme(theme.packageName);
            }
        }

        HashSet<String> allThemes = new HashSet<>();
        String[] actions = app.context.getResources().getStringArray(R.array.themeActions);
        String[] categories = app.context.getResources().getStringArray(R.array.themeCategories);

        // actions and categories are parallel arrays read by the same index, so categories needs
        // at least as many entries as actions. An empty category leaves the intent with only its
        // action.
        for (int i = 0; i < actions.length; i++) {
            String action = actions[i];
            String category = categories[i];

            Intent mainIntent = new Intent(action);

            if (category.length() > 0) {
                mainIntent.addCategory(category);
            }

            List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);

            // The set merges packages found by several intents, so each package loads at most once
            // per sync.
            for (ResolveInfo info : list) {
                allThemes.add(info.activityInfo.packageName);
            }
        }

        for (String packageName : allThemes) {
            ThemeStore.Theme theme = findTheme(themes, packageName);

            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // Stored versions are versionCode plus 1000, so versionCode 12 is stored and
                // compared as 1012.
                int version = packageInfo.versionCode + 1000;
                packageInfo.versionCode = version;

                if (theme == null) {
                    loadTheme(packageName, version, null);
                } else if (version != theme.version) {
                    loadTheme(packageName, version, theme);
                    // Matched themes leave the list so the deletion loop at the end sees only
                    // unmatched ones.
                    themes.remove(theme);
                } else {
                    themes.remove(theme);
                }
            }
            catch (PackageManager.NameNotFoundException exception) {
                app.logger.logException("Fail to get package info:", exception);
            }

            // Releases the per-package sets; loadTheme creates new ones for the next package.
            wallpapers = null;
            previewImages = null;
            iconDrawables = null;
        }

        // Removes the leftovers from the count. For example, 5 stored themes with 3 matched leaves
        // 2 and lowers totalThemes by 2.
        addProgress(-themes.size());

        for (ThemeStore.Theme theme : themes) {
            themeStore.deleteTheme(theme.packageName);
            removeTheme(theme.packageName);
        }
    }

    /**
     * Probes with a temporary provider URI. On API 19 and later, a crop-and-set intent with at
     * least one handler sets mode 1. Any exception from that call is ignored. Otherwise, mode 2 is
     * set when some activity accepts ATTACH_DATA for images. With neither, the mode stays 0.
     */
    private void detectWallpaperIntents() {
        Uri data = WallpaperProvider.getUri("temp", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WallpaperManager iWpm = WallpaperManager.getInstance(app.context);
            Intent CropAndSetWallpaperIntent = null;
                    try
                    {
                        CropAndSetWallpaperIntent = iWpm.getCropAndSetWallpaperIntent(data);
                    }catch (Exception e){}

            if(CropAndSetWallpaperIntent != null &&
                    app.context.getPackageManager()
                            .queryIntentActivities(CropAndSetWallpaperIntent, 0).size()>0)
                    wallpaperMode = 1;

        }

        if (wallpaperMode != 1)
        {
            Intent mIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mIntent.setDataAndType(data, "image/*");
            mIntent.putExtra("mimeType", "image/*");
            if (app.context.getPackageManager().queryIntentActivities(mIntent, 0).size() > 0)
                wallpaperMode = 2;
        }
    }

    /**
     * Adds the drawable attribute of each item tag in the drawable XML to iconDrawables.
     */
    private void parseDrawable(Resources resources, String packageName) {
        XmlPullParser xmlPullParser = openThemeXml(resources, "drawable", packageName);

        if (xmlPullParser == null) {
            return;
        }

        try {
            xmlPullParser.next();

            for (int eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()
                 ) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();

                    switch (tag) {
                        case "item": {
                            String attributeValue = xmlPullParser.getAttributeValue(null, "drawable");

                            if (attributeValue != null) {
                                iconDrawables.add(attributeValue);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception exception) {
            app.logger.logException("While parse drawable in theme", exception);
        }
        finally {
            closeParser(xmlPullParser);
        }
    }

    /**
     * Adds attribute values whose names start with img, from themePreview and preview tags in
     * themeinfo, to previewImages. themeName tags are passed over.
     */
    private void parseThemeInfo(Resources resources, String packageName, ThemeStore.Theme theme) {
        XmlPullParser xmlPullParser = openThemeXml(resources, "themeinfo", packageName);

        if (xmlPullParser == null) {
            return;
        }

        try {
            xmlPullParser.next();

            for (int eventType = xmlPullParser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xmlPullParser.next()
                 ) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlPullParser.getName();

                    switch (tag) {
                        case "themeName": {
                            break;
                        }

                        case "themePreview":
                        case "preview": {
                            int count = xmlPullParser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String attrName = xmlPullParser.getAttributeName(i);

                                if (attrName.startsWith("img")) {
                                    previewImages.add(xmlPullParser.getAttributeValue(i));
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception exception) {
            app.logger.logException("While parse themeinfo in theme", exception);
        }
        finally {
            closeParser(xmlPullParser);
        }
    }

    /**
     * Synchronized so the background task's writes are seen by callers on other threads.
     */
    public synchronized boolean isLoading() {
        return loading;
    }

    public ResumeChecker.IntervalListener getSelf() {
        return this;
    }

    /**
     * Returns null when wallpaperMode is 0 or when the wallpaper can't be cached. Otherwise it
     * builds a crop-and-set or ATTACH_DATA intent for the provider URI. themeVersion is passed on
     * as the drawable id given to getWallpaperUri.
     */
    @SuppressLint("NewApi")
    public Intent getWallpaperIntent(String packageName, int themeVersion) {
        if (wallpaperMode == 0) {
            return null;
        }

        Intent intent = null;
        if (null!=getWallpaperUri(packageName,themeVersion)) {
            Uri data = WallpaperProvider.getUri(packageName, themeVersion);

            if (wallpaperMode == 1) {
                WallpaperManager wpm = WallpaperManager.getInstance(app.context);
                intent = wpm.getCropAndSetWallpaperIntent(data);
            }
            else if (wallpaperMode == 2)
            {
                intent = new Intent(Intent.ACTION_ATTACH_DATA);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(data, "image/*");
                intent.putExtra("mimeType", "image/*");
            }
        }


        return intent;
    }

    @Override
    public void onResumed() {
        app.logger.info(this, "Resume triggered!");
        startLoading();
    }

    @Override
    public void onPaused() {

    }

    public int getTotalThemes() {
        return totalThemes;
    }

    /**
     * Uses maxDensity on API 15 and later when it is set, and the default density otherwise. Any
     * failure, such as an unknown id, gives null.
     */
    public Drawable loadDrawable(Resources resources, final int idDrawable) {
        try {
            if (maxDensity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                return resources.getDrawableForDensity(idDrawable, maxDensity);
            }

            return resources.getDrawable(idDrawable);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cache key is the package name followed by the number: for example, "com.theme" with 2131
     * gives "com.theme2131.jpg". The path is looked up under the fixed wallpaper cacheId.
     */
    String getCachePath(final String packageName, final int version) {
        final String key = packageName+version+".jpg";
        return app.imageCache.getCachePath(cacheId, key);
    }

    /**
     * Returns the provider URI at once when a file is already cached under the key. Otherwise it
     * asks the image cache to load the bitmap, using version as the drawable id in the theme
     * package. A drawable that is not a BitmapDrawable, or a missing one, yields null, and then
     * the method returns null.
     */
    public Uri getWallpaperUri(final String packageName, final int version) {
        final String key = packageName+version+".jpg";

        if (null!=app.imageCache.getCachePath(cacheId, key))
            return WallpaperProvider.getUri(packageName, version);

        Object value = app.imageCache.getOrLoad(cacheId, key, new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws PackageManager.NameNotFoundException {
                Resources resources = app.context.getPackageManager().getResourcesForApplication(packageName);
                Drawable drawable = loadDrawable(resources, version);

                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    return bitmapDrawable.getBitmap();
                }

                return null;
            }
        });

        if (null!=value)
            return WallpaperProvider.getUri(packageName, version);

        return null;
    }

    /**
     * Returns the live list itself, which is null before the first sync has seeded it.
     */
    public List<String> getThemes() {
        return themePackages;
    }

    /**
     * False until the first load has set wallpaperMode, and also when no handler was found.
     */
    public boolean hasWallpaperIntent() {
        return wallpaperMode != 0;
    }
}
