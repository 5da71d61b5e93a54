// Stand-in for a class of newer Android versions that Robolectric's ShadowWallpaperManager names
// and android-all 15 lacks: without it every WallpaperManager call fails under Robolectric.
package android.app.wallpaper;

public class WallpaperDescription {
}
