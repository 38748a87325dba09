/*
 * Simulates an installed icon theme package in Robolectric's package manager and checks
 * ThemeLoader and IconThemeAdapter against it. The package is registered twice: as an installed
 * PackageInfo and as the resolver answer for the themes intent with the default category. A
 * Resources subclass registered for the package answers drawable-name lookups. The loader is
 * started with onResumed and polled until isLoading turns false, then the adapter is pointed at
 * the package and polled until its count reaches the two names that resolve.
 */
package com.zensavan.shortcuthelper.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.IconThemeAdapter;
import com.zensavan.utilities.single.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ThemeLoaderTest {
    /**
     * Polls up to 200 times with a 25 ms sleep, about 5 s in all, draining the main looper each
     * round so results posted from other threads are delivered; on timeout it returns quietly and
     * the caller's assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void installedThemeIsFoundAndItsIconsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String themePackage = "org.example.icons";
        PackageInfo info = new PackageInfo();
        info.packageName = themePackage;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = themePackage;
        info.applicationInfo.nonLocalizedLabel = "Example icons";
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = themePackage;
        resolveInfo.activityInfo.name = themePackage + ".Theme";
        packageManager.addResolveInfoForIntent(
                new Intent("org.adw.launcher.THEMES").addCategory(Intent.CATEGORY_DEFAULT), resolveInfo);
        // The theme package's resources: two of the ADW launcher icon names resolve to drawables.
        Resources own = context.getResources();
        // ShadowPackageManager.resources is a static map keyed by package name, read when
        // resources for that package are requested, so this instance stands for the theme package
        // in this sandbox.
        ShadowPackageManager.resources.put(themePackage,
                new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        if ("drawable".equals(type) && "adw_settings".equals(name)) return R.drawable.ic_action_settings;
                        if ("drawable".equals(type) && "adw_folder".equals(name)) return R.drawable.ic_action_add;
                        // 0 is the platform's not-found identifier, so every other icon name
                        // counts as missing and the adapter can list only the two names above.
                        return 0;
                    }
                });

        ThemeLoader loader = ThemeLoader.from(Single.instance);
        loader.onResumed();
        waitFor(() -> !loader.isLoading());
        assertEquals(Collections.singletonList(themePackage), loader.getThemes());
        assertEquals(1, loader.getTotalThemes());

        IconThemeAdapter icons = new IconThemeAdapter(Single.instance);
        // Setting the package starts the icon lookup; the count is polled rather than read at
        // once.
        icons.setThemePackage(themePackage);
        waitFor(() -> icons.getCount() == 2);
        assertEquals(2, icons.getCount());
    }
}
