/*
 * Finds the store category of an installed app, caching it per app version and language in private
 * preferences. fetchCategory hands the package name to TaskExecutor, which calls accept with it;
 * on a cache miss accept reads the app's store details page. accept then posts a
 * "package===category" string back through postOnMain to itself. That second call splits the
 * string and reports the result to the CategoryCallback.
 */
package com.zensavan.shortcuthelper.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.Locale;

public class AppCategoryLoader implements TaskExecutor.Callback<String> {
    private Single app;
    private CategoryCallback callback;

    public AppCategoryLoader(Single app, CategoryCallback callback) {
        this.app = app;
        this.callback = callback;
    }

    /**
     * Receives the package name and its category, or null when none was cached or found.
     */
    public interface CategoryCallback {
        void onResult(String packageName, String category);
    }

    /**
     * Uses the default locale's language code and falls back to "en" when it is empty. The same
     * value goes into the cache key and the page request, so categories are cached per language.
     */
    private String currentLanguage() {
        String language = Locale.getDefault().getLanguage();

        if (language == null || language.length() == 0) {
            language = "en";
        }

        return language;
    }

    /**
     * Builds a key such as "com.example#42#en" from the package, versionCode and language, so an
     * app update or a language change misses the cache. Returns null, after logging, when the
     * package is not installed.
     */
    private String buildCacheKey(String packageName) {
        PackageManager packageManager = app.context.getPackageManager();
        PackageInfo packageInfo;

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            app.logger.logException("Fail to obtain package info for:" + packageName, e);
            return null;
        }

        return packageName + "#" + packageInfo.versionCode + "#" + currentLanguage();
    }

    @Override
    public void accept(String packageName) {
        // A "===" in the argument marks a result posted back by this class rather than a fresh
        // request.
        if (packageName.contains("===")) {
            String[] parts = packageName.split("===");
            // String.split drops trailing empty strings, so "com.x===" yields one part and a null
            // category, while "com.x===Tools" yields "Tools".
            String category = parts.length > 1 ? parts[1] : null;

            callback.onResult(parts[0], category);
        } else {
            String cacheKey = buildCacheKey(packageName);
            SharedPreferences preferences = app.context.getSharedPreferences("ClientAppCategoryCache", Context.MODE_PRIVATE);

            String category = preferences.getString(cacheKey, null);

            if (category == null) {
                String language = currentLanguage();

                String url = "https://play.google.com/store/apps/details?id=" + packageName + "&hl=" + language;

                try {
                    // Takes the text of the first genre link on the page. A network failure or a
                    // missing link leaves category null, and null is never cached, so a later call
                    // tries again.
                    Document document = Jsoup.connect(url).get();
                    Element link = document.select("a[itemprop=genre]").first();
                    if (link != null) {
                        category = link.text();
                    }
                } catch (IOException e) {
                    // do nothing
                }

                if (category != null) {
                    preferences.edit().putString(cacheKey, category).apply();
                }
            }

            String result;

            if (category == null) {
                result = packageName + "===";
            } else {
                result = packageName + "===" + category;
            }

            // An empty category is sent as "package===". The result re-enters accept and takes the
            // "===" branch above.
            TaskExecutor.INSTANCE.postOnMain(this, result);
        }
    }

    /**
     * Entry point for a lookup. The result arrives later through CategoryCallback.onResult.
     */
    public void fetchCategory(String packageName) {
        TaskExecutor.INSTANCE.executeCallback(this, packageName);
    }
}
