// Stands in for android.app.wallpaper.WallpaperDescription (Android 16, API 36). Robolectric
// 4.18.1's ShadowWallpaperManager names it in its fields and methods, but the SDK 35 android-all
// jar the tests run on lacks it, so any use of WallpaperManager failed with NoClassDefFoundError.
// Nothing in the app uses it; it only has to exist.
package android.app.wallpaper;

public final class WallpaperDescription {
}
