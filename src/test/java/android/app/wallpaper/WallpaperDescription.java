package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric's ShadowWallpaperManager names this API 36 class, which the
 * SDK 35 android-all jar lacks, so WallpaperManager could not load under Robolectric without it.
 */
public final class WallpaperDescription {
}
