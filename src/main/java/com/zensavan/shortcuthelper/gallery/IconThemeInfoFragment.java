/*
 * Shows an installed icon theme: its label and icon from the package manager, the description and
 * rating stored in the theme database, and a pager of wallpapers taken from the theme's resources.
 * initialize reads "package_name", loads the theme record and starts a WallpaperLoader on the
 * shared task executor. The loader caches each wallpaper off the main thread and posts ever-longer
 * id lists to WallpaperPagerAdapter on the main thread. bindAppInfo runs from both initialize and
 * setRootView but does nothing until the root view exists, so either order works. onPause cancels
 * the loader, and rating changes are saved and then dispatched keyed by package name.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.ThemeStore;
import com.zensavan.shortcuthelper.engine.ThemeHelper;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import com.zensavan.utilities.single.TaskExecutor;

import app.segment.FragmentBuilder;
import app.segment.Segment;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Shows the description of icon theme like a name, description, rating
 * and a list of provided wallpapers
 */
public class IconThemeInfoFragment extends Segment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    /**
     * Database record for packageName; the adapter, the loader and the rating handler all read it.
     */
    private ThemeStore.Theme appInfo = null;
    private String packageName;

    private ThemeHelper themeHelper;

    private WallpaperPagerAdapter wallpaperAdapter;
    private WallpaperLoader wallpaperLoader;

    /**
     * One page per wallpaper id: an ImageView 200 px tall, filled only from the image cache.
     */
    private class WallpaperPagerAdapter extends PagerAdapter {
        private ArrayList<String> wallpaperIds = new ArrayList<>();
        private UUID packageUuid;

        /**
         * Ids are kept as strings and parsed back into resource ids here; a non-numeric id would
         * throw NumberFormatException.
         */
        int getWallpaperId (int position) {
            return Integer.parseInt(wallpaperIds.get(position));
        }

        @Override
        public int getCount() {
            return wallpaperIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by the ImageView itself that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));

            // With no loader, the cache only returns what the WallpaperLoader already stored;
            // otherwise the page stays blank.
            Bitmap image = host.imageCache.getOrLoad(packageUuid, wallpaperIds.get(position), null);
            if (image != null) {
                imageView.setImageBitmap(image);
            }

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * Replaces the whole list, so each snapshot from the loader is shown as is;
         * notifyDataSetChanged makes the pager pick up the new count.
         */
        void setWallpapers (ArrayList<String> wallpaperIds, UUID packageUuid) {
            this.wallpaperIds.clear();
            this.packageUuid = packageUuid;
            this.wallpaperIds.addAll(wallpaperIds);
            notifyDataSetChanged();
        }
    }

    /**
     * Starts itself on the task executor when constructed. cancelled and finished change only
     * under this object's lock, so a cancel that arrives after finishing is ignored, and after a
     * cancel no further lists are posted.
     */
    private class WallpaperLoader implements Runnable {
        private ThemeStore.Theme info;
        private boolean cancelled = false;
        private boolean finished = false;

        WallpaperLoader (ThemeStore.Theme info) {
            this.info = info;
            TaskExecutor.INSTANCE.execute(this);
        }

        private Bitmap toBitmap (Drawable value) {
            if (value instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                // Scale the wallpaper to the gallery height to fit in the pager
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                int desiredHeight = host.context.getResources().getDimensionPixelSize(R.dimen.gallery_wallpaper_height);
                // Keeps the aspect ratio at the configured height, e.g. a 1080x1920 bitmap at
                // height 300 gets width 1080*300/1920 = 168 (integer division).
                int desiredWidth = w * desiredHeight / h;
                bitmap = host.utils.transformBitmap(new Matrix(), bitmap, desiredWidth, desiredHeight, true);
                return bitmap;
            } else {
                // Non-bitmap drawables give null, which drops that id from the list.
                return null;
            }
        }

        boolean isFinished () {
            return finished;
        }

        void cancel () {
            synchronized (this) {
                if (!finished) {
                    cancelled = true;
                }
            }
        }

        @Override
        public void run() {
            // The record stores ids comma-separated, e.g. "12,15" becomes ["12", "15"].
            String [] knownIds = info.wallpapers.split(",");

            final ArrayList<String> safeIds = new ArrayList<>();

            for (final String id: knownIds) {
                // Each step checks for cancel and posts a copy of the ids found so far; the copy
                // keeps the main thread away from the list this thread is still appending to. The
                // first post is an empty list.
                synchronized (this) {
                    if (cancelled) {
                        break;
                    } else {
                        // Actualize the wallpapers hint
                        final ArrayList<String> snapshot = new ArrayList<>(safeIds);
                        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                wallpaperAdapter.setWallpapers(snapshot, appInfo.cacheId);
                            }
                        });
                    }
                }

                // Ids already cached count at once; the others are loaded from the theme package's
                // own resources through the callable.
                if (host.imageCache.getCachePath(info.cacheId, id) == null) {
                    // load wallpaper
                    Bitmap loaded = host.imageCache.getOrLoad(info.cacheId, id, new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() throws PackageManager.NameNotFoundException {
                            Resources foreignResources = host.context
                                    .getPackageManager()
                                    .getResourcesForApplication(appInfo.packageName);

                            int wallpaperId = Integer.parseInt(id);
                            Drawable drawable = ThemeLoader.from(host).loadDrawable(foreignResources, wallpaperId);
                            return drawable != null ? toBitmap(drawable) : null;
                        }
                    });

                    // Only ids that produced a bitmap are kept, so failed wallpapers get no blank
                    // page.
                    if (loaded != null) {
                        safeIds.add(id);
                    }

                } else {
                    safeIds.add(id);
                }
            }

            synchronized (this) {
                // Set under the same lock as cancel, so once here the final list is posted unless
                // a cancel already landed.
                finished = true;
                if (!cancelled) {
                    // do a final change of wallpapers collection
                    TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            wallpaperAdapter.setWallpapers(safeIds, appInfo.cacheId);
                            // With no view yet, the progress bar is left to bindAppInfo, which
                            // hides it once isFinished is true.
                            if (rootView != null) {
                                View progress = rootView.findViewById(R.id.progressBar_wallpapers);
                                progress.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    private void bindAppInfo () {
        // Runs from initialize and setRootView; before the view exists this returns without doing
        // anything.
        if (rootView != null && arguments != null) {
            PackageManager manager = host.context.getPackageManager();

            ApplicationInfo info = null;

            // An icon theme is exactly an application; it can have own name and icon
            try {
                info = manager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                host.logger.logException("Fail to obtain application info for package" + packageName, e);
            }
            if (info != null) {
                TextView tv = findView(R.id.text_original);
                tv.setText(manager.getApplicationLabel(info));
                tv.setCompoundDrawablesWithIntrinsicBounds(manager.getApplicationIcon(info), null, null, null);

                boolean hasDescription = false;
                boolean hasWallpapers = false;

                if (appInfo != null) {
                    hasDescription = appInfo.description != null;
                    // Get the Wallpapers
                    hasWallpapers = appInfo.wallpapers != null;
                    ((TextView) findView(R.id.text_description)).setText(appInfo.description);
                    RatingBar bar = findView(R.id.ratingBar);
                    bar.setRating(appInfo.rating);
                    // The listener is attached after the stored rating is set.
                    bar.setOnRatingBarChangeListener(this);
                }

                findView(R.id.text_description).setVisibility(hasDescription ? View.VISIBLE : View.GONE);
                findView(R.id.text_header_description).setVisibility(hasDescription ? View.VISIBLE : View.GONE);

                if (hasWallpapers) {
                    findView(R.id.container_wallpapers).setVisibility(View.VISIBLE);
                    ViewPager pager = findView(R.id.viewpager_wallpapers);
                    pager.setAdapter(wallpaperAdapter);
                    // themeHelper is created in setRootView just before this call.
                    if (themeHelper != null) {
                        themeHelper.attachIndicator(pager, (LinearLayout) findView(R.id.container_indicator));
                    }
                } else {
                    findView(R.id.container_wallpapers).setVisibility(View.GONE);
                }
            }

            findView(R.id.button_appInfo).setOnClickListener(this);
            // Shown only when ThemeLoader reports that a wallpaper intent is available.
            findView(R.id.button_useWallpaper).setVisibility(ThemeLoader.from(host).hasWallpaperIntent() ? View.VISIBLE : View.GONE);
            findView(R.id.button_useWallpaper).setOnClickListener(this);
            findView(R.id.button_viewFullScreen).setOnClickListener(this);
            findView(R.id.button_searchOnMarket).setOnClickListener(this);

            View wallpapersProgress = findView(R.id.progressBar_wallpapers);
            // Spinner visible only while a loader for a theme with wallpapers is still running.
            wallpapersProgress.setVisibility(appInfo.wallpapers != null && wallpaperLoader != null && !wallpaperLoader.isFinished() ? View.VISIBLE : View.GONE);
        }
    }

    public static FragmentBuilder createSegment(String title, String iconThemePackage) {
        FragmentBuilder builder = new FragmentBuilder();

        builder.setTag("SegmentIconThemeInfo");
        builder.setSegmentClass(IconThemeInfoFragment.class);
        builder.setMainSegmentName("SegmentIconThemeInfo");
        builder.setRootLayoutId(R.layout.segment_icon_themes_info);
        builder.setTitle(title);
        // initialize reads this same key.
        builder.putString("package_name", iconThemePackage);

        return builder;
    }

    /* --- Interface implementations --- */

    @StringCallback("76b594e8-eac8-40d6-b945-0519ba239c2f")
    public void onPackageRemoved (Object param) {
        // Closes this screen when the removed package is the theme shown here and the segment is
        // active.
        if (isActive() && param != null && param.equals(packageName)) {
            manager.close((FragmentManager) null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_viewFullScreen:
                // View the wallpaper in a system application
                if (wallpaperAdapter.getCount() > 0) {
                    ViewPager pager = rootView.findViewById(R.id.viewpager_wallpapers);
                    final int wallpaperId = wallpaperAdapter.getWallpaperId(pager.getCurrentItem());
                    host.utils.runInBackground(manager.getFragmentManager(), null, new Callable<Uri>() {
                        @Override
                        public Uri call() {
                            return ThemeLoader.from(host).getWallpaperUri(packageName, wallpaperId);
                        }
                    }, new TaskExecutor.Callback<Uri>() {
                        @Override
                        public void accept(Uri result) {
                            if (manager != null && manager.activity != null) {
                                if (result != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The type is always set to image/jpeg, whatever the resolved
                                    // wallpaper is.
                                    intent.setDataAndType(result, "image/jpeg");
                                    manager.activity.startActivity(intent);
                                } else {
                                    host.utils.showToast(R.string.IconGallery_failPrepareWallpaper);
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.button_useWallpaper:
                // Create an intent and ask a platform to select a wallpaper
                if (wallpaperAdapter.getCount() > 0) {
                    ViewPager pager = rootView.findViewById(R.id.viewpager_wallpapers);
                    final int wallpaperId = wallpaperAdapter.getWallpaperId(pager.getCurrentItem());
                    host.utils.runInBackground(manager.getFragmentManager(), null, new Callable<Intent>() {
                        @Override
                        public Intent call() {
                            return ThemeLoader.from(host).getWallpaperIntent(packageName, wallpaperId);
                        }
                    }, new TaskExecutor.Callback<Intent>() {
                        @Override
                        public void accept(Intent result) {
                            if (manager != null && manager.activity != null) {
                                if (result != null) {
                                    manager.activity.startActivity(result);
                                } else {
                                    MainActivity.showStatusToast(host, false, R.string.IconGallery_failPrepareWallpaper);
                                }
                            }
                        }
                    });
                }

                break;
            case R.id.button_appInfo:
                host.logger.error(this, "ACTION_APP_SHORTCUT_APP_INFO");
                host.utils.openAppDetails(manager.activity, packageName);
                break;
            case R.id.button_searchOnMarket:
                host.logger.error(this, "ACTION_APP_SHORTCUT_SEARCH");
                host.utils.openUrl(manager.activity, packageName, true);
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Programmatic changes are ignored. The float is truncated, so 3.5 is stored as 3, written
        // to the database, and then dispatched keyed by package name.
        if (fromUser) {
            appInfo.rating = (int) rating;
            // change value in DB now
            GlobalDbHelper dbHelper = GlobalDbHelper.fromServices(host);
            dbHelper.themes.setThemeRating(appInfo.packageName, appInfo.rating);
            getCallbackController().withKey(appInfo.packageName).dispatch("34d5f733-dd97-4b17-942c-ba6b72c763b7");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the attach in onAttached.
        host.tracker.detach(this);
        if (wallpaperLoader != null) {
            // A cancelled loader is not restarted on resume; only initialize with a different
            // package starts a new one.
            wallpaperLoader.cancel();
        }
    }

    /* --- Override --- */

    @Override
    protected void onAttached() {
        super.onAttached();
        host.tracker.attach(this);
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);
        // A fresh helper for every root view, which bindAppInfo uses for the pager indicator.
        themeHelper = new ThemeHelper(host);
        bindAppInfo();
    }

    @Override
    public void initialize(Single single, Bundle arguments) {
        super.initialize(single, arguments);
        String arg = arguments.getString("package_name");
        // Reloads only when the package changes; re-initializing with the same package keeps the
        // record, the adapter and the loader.
        if (arg != null && !arg.equals(packageName)) {
            packageName = arg;
            GlobalDbHelper helper = GlobalDbHelper.fromServices(host);
            appInfo = helper.themes.getThemeByPackage(packageName);
            if (wallpaperAdapter == null) {
                wallpaperAdapter = new WallpaperPagerAdapter();
            }
            if (appInfo.wallpapers != null) {
                // The previous loader is cancelled so it posts nothing for the old theme; the
                // adapter is reused.
                if (wallpaperLoader != null) {
                    wallpaperLoader.cancel();
                }
                wallpaperLoader = new WallpaperLoader(appInfo);
            }

            bindAppInfo();
        }
    }
}
