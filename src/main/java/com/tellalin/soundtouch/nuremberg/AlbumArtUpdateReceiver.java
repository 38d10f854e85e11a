/*
 * Listens for device update broadcasts that carry the device state as JSON. When the now-playing
 * art URL changes, it downloads the image on a background thread. Images whose larger side is over
 * 500 pixels are scaled to 500x500. Each image is saved as a PNG in the app files directory, its
 * path and URL are recorded in shared preferences, and the previous file is deleted before an art
 * update broadcast is sent. A static URL held under the class lock stops repeat downloads and is
 * cleared on failure so the URL can be retried.
 */
package com.tellalin.soundtouch.nuremberg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AlbumArtUpdateReceiver extends BroadcastReceiver {

    private static final String       LOG_TAG       = NuremIds.toNuremId("AlbumArtUpdateReceiver");
    /**
     * URL most recently accepted for download. It is shared by every receiver instance and the
     * download threads.
     */
    private static       String       currentArtUrl;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals("com.tellalin.soundtouch.UPDATE")) {
            final String state         = intent.getStringExtra("state");
            final DeviceState
                                 deviceState = new Gson().fromJson(state, DeviceState.class);
            // The check and the update happen under one class lock, so two broadcasts with the
            // same URL cannot both start a download.
            synchronized (AlbumArtUpdateReceiver.class) {
                String newArtUrl = deviceState.nowPlaying.art;
                if (newArtUrl == null || newArtUrl.equals(currentArtUrl)) {
                    SoundTouchLogger.logVerbose(LOG_TAG, "onReceive not downloading  REASON:  newUrl - " + newArtUrl + " currentUrl - " + currentArtUrl);
                    return;
                }
                currentArtUrl = deviceState.nowPlaying.art;
                SoundTouchLogger.logVerbose(LOG_TAG, "onReceive downloading new art");
                // Network and file work runs on its own thread rather than in onReceive. The
                // thread keeps the context and parsed state it was given.
                Thread download = new Thread() {
                    @Override
                    public void run() {
                        downloadAlbumArt(context, deviceState);
                    }
                };
                download.start();
            }
        }
    }

    private synchronized void downloadAlbumArt(Context context, DeviceState deviceState) {
        long currentTime = System.currentTimeMillis();
        InputStream inputStream = null;
        try {
            SharedPreferences prefs      = context.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
            URL artUrl = new URL(deviceState.nowPlaying.art);
            String protocol = artUrl.getProtocol();
            // Any scheme other than http or https is thrown as MalformedURLException, which the
            // catch block below handles like any other failed download.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new MalformedURLException("Unsupported art URL protocol: " + protocol);
            }
            inputStream = artUrl.openStream();
            Bitmap            artBitmap = BitmapFactory.decodeStream(inputStream);
            // Scaling does not keep the aspect ratio. For example, 800x600 has a larger side of
            // 800, which is over 500, so it becomes 500x500. A 400x300 image is saved as it is.
            if (Math.max(artBitmap.getWidth(), artBitmap.getHeight()) > 500) {
                SoundTouchLogger.logVerbose(LOG_TAG, String.format("scaling %dx%d -> %dx%d", artBitmap.getHeight(), artBitmap
                        .getWidth(), 500, 500));
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(artBitmap, 500, 500, false);
                artBitmap.recycle();
                artBitmap = scaledBitmap;
            } else {
                SoundTouchLogger.logVerbose(LOG_TAG, String.format("%dx%d", artBitmap.getHeight(), artBitmap.getWidth()));
            }
            // A timestamp name gives each download a new file, so the stored path stays valid
            // until preferences point to the new one.
            String filename      = System.currentTimeMillis() + ".png";
            String oldArtFile    = prefs.getString("artFile", null);
            File   fileToStoreIn = new File(context.getFilesDir(), filename);
            if (fileToStoreIn.exists()) {
                fileToStoreIn.delete();
            }
            FileOutputStream fos = new FileOutputStream(fileToStoreIn);
            artBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            artBitmap.recycle();
            // Preferences are updated before the old file is deleted, so the stored path never
            // names a file that has already been removed.
            prefs.edit().putString("artUrl", deviceState.nowPlaying.art)
                 .putString("artFile", fileToStoreIn.getAbsolutePath()).commit();
            if (oldArtFile != null) {
                File oldFile = new File(oldArtFile);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
            // The broadcast goes out only after the file and preferences are written, so
            // getArtBitmap returns the new image by then.
            context.sendBroadcast(new Intent().setAction("com.tellalin.soundtouch.ART_UPDATE"));
        } catch (Exception ex) {
            SoundTouchLogger.logDebugException(LOG_TAG, "Unable to Download Art", ex);
            synchronized (AlbumArtUpdateReceiver.class) {
                // The field is cleared only if it still holds this thread's URL. A newer URL
                // accepted in the meantime is kept. Clearing it lets the next broadcast with the
                // same URL try again.
                if (deviceState.nowPlaying.art.equals(currentArtUrl)) {
                    currentArtUrl = null;
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    SoundTouchLogger.logDebugException(LOG_TAG, " Unable to close inputStream", ex);
                }
            }
        }
        SoundTouchLogger.logInfo(LOG_TAG, "new album art " + (System.currentTimeMillis() - currentTime) + "ms");
    }

    /**
     * Decodes the file at the path stored by the last successful download.
     */
    public static Bitmap getArtBitmap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
        return BitmapFactory.decodeFile(prefs.getString("artFile", ""));
    }

    public static String getArtUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
        return prefs.getString("artUrl", null);
    }

    public static void clearArtCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
        // Clears both stored keys, then deletes every file ending in .png in the files directory,
        // including files not recorded in preferences.
        prefs.edit().putString("artUrl", null).putString("artFile", null).commit();
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            File[] files = filesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!(file == null || !file.getName().endsWith(".png"))) {
                        SoundTouchLogger.logVerbose(LOG_TAG, "deleted " + file.getName());
                        file.delete();
                    }
                }
            }
        }
        // Resets the repeat check so a later broadcast with a non-empty URL starts a new download,
        // even for the URL shown before.
        currentArtUrl = "";
    }
}
