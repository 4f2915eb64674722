/*
 * Returns the bitmap set as the system wallpaper from getDrawable, wrapped in a BitmapDrawable,
 * for tests that run with this shadow in @Config.
 */
package net.solvevik.floatshort.PRO;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/** The host's wallpaper: Robolectric keeps the set bitmap but getDrawable() returns nothing. */
@Implements(WallpaperManager.class)
public class WallpaperShadow extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        // No system wallpaper bitmap set means getDrawable returns null, as the shadow did before.
        Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return wallpaper == null ? null : new BitmapDrawable(wallpaper);
    }
}
