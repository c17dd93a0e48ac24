// Test host support: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its
// methods, and SDK 35's android-all lacks it; with this empty one the shadow loads. Nothing calls it.
package android.app.wallpaper;

/**
 * Only its name needs to resolve; with no members, nothing can use it beyond the type.
 */
public final class WallpaperDescription {
}
