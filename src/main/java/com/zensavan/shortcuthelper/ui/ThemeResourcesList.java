/*
 * Lists theme icons and caches the Resources of each theme's package by theme id, so rows can draw
 * icons through getResources. setPackage clears the list and starts an IconLoadTask, which
 * searches icons for a package. setResources starts a ResourceTask, which lists all icons of the
 * theme found for a package using Resources the caller already holds. Both tasks receive icons
 * through onDataChanged and cache the theme's Resources before passing each icon on with update.
 */
package com.zensavan.shortcuthelper.ui;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.ThemeStore.Theme;
import com.zensavan.shortcuthelper.collection.ThemeStore.ThemeIcon;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.utilities.single.Single;

import app.sectionlist.AsyncDataList;

import java.util.Hashtable;

public class ThemeResourcesList extends AsyncDataList<ThemeIcon> {

    private class IconLoadTask extends FillTask<ThemeIcon> {

        private String packageName;

        public IconLoadTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected void load() {
            GlobalDbHelper.fromServices(single).themes
                    .searchThemeIcons(packageName, this);
            notifyEmptyChanged();
        }

        @Override
        public void onDataChanged(Object info) {

            ThemeIcon themeIcon = (ThemeIcon) info;
            // Only the first icon of a theme that is not yet cached looks up its theme and package
            // Resources and loads one drawable. If the package is missing, nothing is cached, so
            // the next icon of that theme tries again. The icon is passed on in every case.
            if (resourcesCache.get(themeIcon.themeId) == null) {
                Theme theme = GlobalDbHelper.fromServices(single).themes
                        .getThemeById(themeIcon.themeId);
                PackageManager packageManager = single.context.getPackageManager();

                try {
                    Resources resources = packageManager.getResourcesForApplication(theme.packageName);
                    ThemeLoader.from(single)
                            .loadDrawable(resources, themeIcon.resId);
                    resourcesCache.put(themeIcon.themeId, resources);
                } catch (PackageManager.NameNotFoundException e) {
                    single.logger.logException("Fail to load resources for " + theme.packageName, e);
                }
            }

            update(themeIcon);
        }
    }

    private class ResourceTask extends FillTask<ThemeIcon> {
        private String packageName;
        private Resources resources;

        private boolean firstLoad = true;

        @Override
        public void onDataChanged(Object data) {
            ThemeIcon themeIcon = (ThemeIcon ) data;

            // Only the first icon loads a drawable and caches the given resources, under that
            // icon's themeId.
            if (firstLoad) {
                firstLoad = false;
                ThemeLoader.from(single).loadDrawable(resources, themeIcon.resId);
                resourcesCache.put(themeIcon.themeId, resources);
            }

            update(themeIcon);
        }

        @Override
        protected void load() {
            Theme theme = GlobalDbHelper.fromServices(single)
                    .themes.getThemeByPackage(packageName);
            GlobalDbHelper.fromServices(single).themes
                    .forEachThemeIcon(theme.id, this);
        }
    }

    private Hashtable<Integer, Resources> resourcesCache;
    private Single single;

    public ThemeResourcesList(Single single, StateListener callback) {
        super(callback);
        this.single = single;
        this.resourcesCache = new Hashtable<>();
    }

    /**
     * Method retrieves the resources from already loaded map.
     * @param themeId an identifier of loaded theme
     */
    public Resources getResources(int themeId) {
        return resourcesCache.get(themeId);
    }

    public void setPackage(String currentPackage) {
        // A null or one-character package only clears the list and starts no search.
        final boolean hasPackage = currentPackage != null && currentPackage.length() > 1;
        if (hasPackage) {
            pause();
        }

        clear();

        if (hasPackage) {
            fill(new IconLoadTask(currentPackage));
        }
    }

    public void setResources(String packageName, Resources resources) {

        ResourceTask task = new ResourceTask();
        task.packageName = packageName;
        task.resources = resources;

        fill(task);
    }
}
