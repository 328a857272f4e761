package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in a method signature, so on
 * SDK 35 WallpaperManager cannot initialise without it (NoClassDefFoundError). This empty class lets
 * the shadow load; the app never uses it.
 */
public final class WallpaperDescription {
}
