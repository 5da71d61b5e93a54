package com.dalvetor.luxurybackgroundwallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at args[0] and sets it as the wallpaper; args[1] is the WallpaperManager
 * flag (1: the home screen). Then the activity's dialog is dismissed and its rate() counts it.
 */
public class BitmapLoader extends AsyncTask<String, Void, Boolean> {

    private ImageActivity activity;
    private WallpaperManager wallpaperManager;

    public BitmapLoader(ImageActivity activity) {
        this.activity = activity;
        this.wallpaperManager = WallpaperManager.getInstance(activity.getApplicationContext());
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            InputStream in = new URL(args[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // args[1] must parse as an int. Any failure here, in parsing, download or setting,
            // ends in the catch and returns false. The null crop hint uses the whole bitmap.
            wallpaperManager.setBitmap(bitmap, null, true, Integer.parseInt(args[1]));
            return true;
        } catch (Exception e) {
            Log.e("###", "wallpaper not set: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean wallpaper_set) {
        // The dialog is dismissed on failure too; rate() runs only after the wallpaper was set.
        activity.pDialog.dismiss();
        if (wallpaper_set) {
            activity.rate();
        }
    }
}
