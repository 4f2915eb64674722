package android.app.wallpaper;

/**
 * Test-side shim: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
 * method signatures, and the SDK 35 android-all jar lacks it. Nothing creates one.
 */
public final class WallpaperDescription {
}
