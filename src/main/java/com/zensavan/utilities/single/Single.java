/*
 * Holds application-wide services in public fields and one static instance. A subclass fills those
 * fields in initServices, which init calls after setting instance and context. init then calls
 * tracker straight away, so initServices must assign it. getProvider builds the SecureConfig from
 * configFactory on first use and returns null while no factory is set.
 */
package com.zensavan.utilities.single;

import android.app.FragmentManager;
import android.content.Context;

import java.util.UUID;

public abstract class Single {
    protected SecureConfig.Builder configFactory;
    private SecureConfig provider;
    public Context context;
    public AppLogger logger;
    public PrefsWrapper preferences;
    public Tracker tracker;
    public StorageManager storageManager;
    public Utils utils;
    public NotificationController storage;
    public ImageCache imageCache;
    public static Single instance;

    public SecureConfig getProvider() {
        if (provider == null && configFactory != null) {
            provider = configFactory.build();
        }
        return provider;
    }

    public ValueStore getStore(FragmentManager fragmentManager) {
        return ObjectStoreFragment.getOrCreate(fragmentManager);
    }

    public ThumbnailProvider getDefaultLoader() {
        return null;
    }

    public CallbackController getCallbackController(FragmentManager fragmentManager) {
        return FragmentCallbackController.attachTo(fragmentManager);
    }

    public String getString(int id) {
        return context.getString(id);
    }

    @SuppressWarnings("SameParameterValue")
    public String getQuantityString(int id, int number, Object... params) {
        return context.getResources().getQuantityString(id, number, params);
    }

    public String getFormattedString(int id, Object... params) {
        return context.getString(id, params);
    }

    protected abstract void initServices();

    public void init(Context context) {
        // instance is static, so a second init throws even when called on a different object.
        if (instance != null) {
            throw new RuntimeException("You can init Single only once!");
        }
        instance = this;
        this.context = context;
        initServices();

        tracker.remove(UUID.fromString("7fb54849-1ec2-4a78-a3e3-b85bdef4ebb7"), null);

        tracker.increment(UUID.fromString("8ca46ff5-5806-4563-93a9-53ba22add285"), null, 100);
    }
}
