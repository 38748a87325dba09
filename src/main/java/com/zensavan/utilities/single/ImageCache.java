/*
 * Declares a bitmap cache keyed by an id and a photo path, taking a Callable to load a bitmap, and
 * able to report a cache path or evict by id.
 */
package com.zensavan.utilities.single;

import android.graphics.Bitmap;

import java.util.UUID;
import java.util.concurrent.Callable;

public interface ImageCache {
    public Bitmap getOrLoad(UUID sceneId, String photoPath, Callable<Bitmap> bitmapLoader);
    public String getCachePath(UUID imageCacheId, String photoPath);
    public void evict(UUID imageCacheId);
}
