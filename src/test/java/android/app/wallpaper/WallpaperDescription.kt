// Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which SDK 35 lacks; without it
// WallpaperManager can't load under Robolectric, the app's host here.
package android.app.wallpaper

class WallpaperDescription
