/*
 * Sets up and holds the shortcut helper's shared services. initServices builds the logger first,
 * then the preferences, config, callback bus, storage helpers, billing, database, theme and cache
 * objects, and finally applies UI defaults. The thumbnail loader is built separately on first
 * request.
 */
package com.zensavan.shortcuthelper.engine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StorageBase;
import com.zensavan.utilities.single.BillingTracker;
import com.zensavan.utilities.single.DiskBitmapCache;
import com.zensavan.utilities.single.EpubCoverLoader;
import com.zensavan.utilities.single.Fb2CoverLoader;
import com.zensavan.utilities.single.Logger;
import com.zensavan.utilities.single.NotifyCallbackBus;
import com.zensavan.utilities.single.PdfBitmapLoader;
import com.zensavan.utilities.single.PreferenceStore;
import com.zensavan.utilities.single.SecureConfig;
import com.zensavan.utilities.single.StorageManager;
import com.zensavan.utilities.single.ThumbnailProvider;

import app.storage.StateButton;
import app.storage.ThumbnailLoader;
import app.storage.VolumeDetector;

// Application context of the shortcut helper, creates and holds its services
public class ShortcutHelperApp extends Single {
    @Override
    public ThumbnailProvider getDefaultLoader() {
        // The loader is built on the first call and cached, so later calls return the same
        // instance with the same sources.
        if (thumbnailLoader == null) {
            thumbnailLoader = new ThumbnailLoader(this);
            thumbnailLoader.init();
            // The PDF source is added only on API level 21 or higher; EPUB and FB2 sources are
            // added on every level.
            if (Build.VERSION.SDK_INT >= 21) {
                thumbnailLoader.addSource(new PdfBitmapLoader(this));
            }
            thumbnailLoader.addSource(new EpubCoverLoader(this));
            thumbnailLoader.addSource(new Fb2CoverLoader(this));
        }
        return thumbnailLoader;
    }

    /**
     * Returns null until initServices has assigned optionsStore.
     */
    PromoDialogs getOptions() {
        return optionsStore;
    }

    @Override
    protected void initServices() {
        Logger debugLogger = new Logger();
        debugLogger.init(context);
        debugLogger.setTag("ShortcutCreator");
        debugLogger.disableConsoleOutput();
        debugLogger.debug(this, "/********************** PROCESS STARTED *******************/");
        // If the package lookup fails, the exception is logged and setup continues without the
        // version line.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            debugLogger.debug(this, "Current version = " + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            debugLogger.logException("", e);
        }
        // The logger is published only after its tag and output settings are applied.
        logger = debugLogger;
        preferences = new PreferenceStore(context);
        // The builder receives two fixed key/value entries and is then stored as the config
        // factory.
        SecureConfig.Builder builder = new SecureConfig.Builder(this);
        builder.put("484d58ba-f520-484b-a03c-5e5f28b95c6e", "X%/0l{w@1R[$rXW9d$rjO1^+4&Hb/r*4.JE/{g7qf{e#x-*{j");
        builder.put("5efb2ee8-b343-4066-81e0-2403ce1bca8d", "CgnS$B<>4(klLN/Cf-c>n7fg+n^n#]CIj@@lEX7+m*p[{");
        configFactory = builder;
        // The bus must exist before ShortcutActions.getInstance runs, since that method attaches
        // its handler to it.
        tracker = new NotifyCallbackBus();
        // utils is used by comparisons elsewhere, for example size and time sorting in
        // FileSortComparator.
        utils = StorageBase.create(this);
        VolumeDetector volumeDetector = new VolumeDetector(this);
        volumeDetector.setLabel(StorageManager.StorageLabel.INTERNAL_STORAGE_LABEL, getString(R.string.Global_internal_storage));
        volumeDetector.setLabel(StorageManager.StorageLabel.EXTERNAL_STORAGE_LABEL, getString(R.string.Global_external_storage));
        storageManager = volumeDetector;
        // Priority and text are set before the tracker is published as storage.
        BillingTracker billingStore = new BillingTracker(this);
        billingStore.setPriority(7);
        billingStore.setText("pro_mode");
        storage = billingStore;
        optionsStore = new PromoDialogs(this);
        dbHelper = new GlobalDbHelper(context, this);
        themeLoader = new ThemeLoader(this);
        executorConnection = new ExecutorConnection(this);
        imageCache = new DiskBitmapCache(this);
        // Static StateButton defaults are set once here, so buttons created afterwards use these
        // theme attributes.
        StateButton.setDefaultBackground(R.attr.ic_button_background);
        StateButton.setDefaultTint(R.attr.mainThemeColor);
        // This runs last, after every service above has been assigned.
        MainPrefsFragment.initDefaultThemes(this);
    }

    // the cached loader
    ThumbnailLoader thumbnailLoader;
    // stores the actions handler
    ShortcutActions actionHandler;
    public GlobalDbHelper dbHelper;
    // store the options
    private PromoDialogs optionsStore;
    ThemeLoader themeLoader;
    ExecutorConnection executorConnection;
}
