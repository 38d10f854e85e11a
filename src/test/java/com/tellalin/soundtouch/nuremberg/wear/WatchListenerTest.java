/*
 * Hands WearListenerService what Play services would deliver from the phone: messages through
 * WearHost.deliver, and an /art data event built with the real PutDataMapRequest and wrapped in
 * proxy doubles. The checks read what the service leaves behind: the state returned by getState,
 * notification 1 and its pages, the preferences, the logging file and the art files in the cache
 * directory. setUp forces the static isNotificationHidden flag to true, so every test starts from
 * the same value.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.tellalin.soundtouch.nuremberg.common.CLogging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/** Job W1: WearListenerService handed what Play services delivers from the phone. */
@RunWith(RobolectricTestRunner.class)
public class WatchListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences are where artUrl, artFile and artFileComp are checked; loggingLevel
     * and KEY_THREAD_ID live in the separate "WearListenerService" preferences file.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Robolectric's shadow keeps the notifications posted through this manager by id, and
     * getNotification(1) reads them back.
     */
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // The field is static, so it is set on the class and holds for the service instance that
        // each delivery creates.
        WearHost.set(WearListenerService.class, "isNotificationHidden", true);
    }

    private static String target(PendingIntent intent) {
        // The saved intent is the one the PendingIntent was built from. Its short class name drops
        // the application package, which leaves names like ".nuremberg.wear.MainCardActivity".
        return shadowOf(intent).getSavedIntent().getComponent().getShortClassName();
    }

    @Test
    public void w1_deviceShowsNotificationWithPagesAndDisconnectHidesIt() throws Exception {
        WearHost.deliver("/device", WearHost.STATE);
        // "Kitchen" is the device name inside WearHost.STATE.
        assertEquals("Kitchen", WearListenerService.getState(context).device.name);
        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(shadowOf(manager).getNotification(1));
        assertEquals(".nuremberg.wear.MainCardActivity", target(extender.getDisplayIntent()));
        List<Notification> pages = extender.getPages();
        // The pages must come in order: the controls screen first, then quick presets.
        assertEquals(".nuremberg.wear.ControlsActivity", target(new NotificationCompat.WearableExtender(pages.get(0)).getDisplayIntent()));
        assertEquals(".nuremberg.wear.QuickPresetsActivity", target(new NotificationCompat.WearableExtender(pages.get(1)).getDisplayIntent()));

        // An art file in the cache and an artUrl preference are created first, so the check can
        // show that /disconnect removes both, together with the notification and the state.
        File art = new File(context.getCacheDir(), "1.png");
        assertTrue(art.createNewFile());
        prefs.edit().putString("artUrl", "u").commit();
        WearHost.deliver("/disconnect", "");
        assertNull(shadowOf(manager).getNotification(1));
        assertNull(WearListenerService.getState(context));
        assertNull(prefs.getString("artUrl", null));
        assertFalse(art.exists());
    }

    @Test
    public void w1_loggingLevelRestartsLogging() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // where the logs go
        // The level arrives as message text and is expected to be stored as the string "4".
        WearHost.deliver("/loggingLevel", "4");
        assertEquals("4", context.getSharedPreferences("WearListenerService", 0).getString("loggingLevel", null));
        CLogging.e("WatchListenerTest", "logged");
        // The error logged just above must create this file under the app's external files
        // directory.
        File log = new File(context.getExternalFilesDir(null), "SoundTouchLogs/SoundTouchLog-Watch.txt");
        assertTrue(log.exists());
        CLogging.exitLogback();
    }

    /**
     * Makes a blank square ARGB bitmap of the given side and returns its PNG bytes; PNG is
     * lossless, so the quality of 100 does not change them.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The /art data event as Play services hands it to the watch (frozen, as onDataChanged keeps it). */
    private static DataEvent artEvent(String url) {
        PutDataMapRequest map = PutDataMapRequest.create("/art");
        map.getDataMap().putString("artUrl", url);
        // Two assets: the 250 px art under "art" and a 112 px image under "artFileComp".
        map.getDataMap().putAsset("art", Asset.createFromBytes(png(250)));
        map.getDataMap().putAsset("artFileComp", Asset.createFromBytes(png(112)));
        // The request turns the map into the bytes that the DataItem double returns from getData.
        PutDataRequest request = map.asPutDataRequest();
        Map<String, DataItemAsset> assets = new HashMap<>();
        // Each asset becomes a DataItemAsset double that carries no bytes, only an id and a key,
        // both equal to the map key. The service has to fetch the bytes through getFdForAsset, and
        // WearHost answers that with host.asset.
        for (String key : request.getAssets().keySet()) {
            assets.put(key, WearHost.<DataItemAsset>fake(DataItemAsset.class, "getId", key, "getDataItemKey", key));
        }
        // The URI's path is /art, the path the service is expected to recognise.
        DataItem item = WearHost.fake(DataItem.class, "getUri", Uri.parse("wear://phone/art"), "getData", request.getData(), "getAssets", assets);
        return WearHost.fake(DataEvent.class, "getType", DataEvent.TYPE_CHANGED, "getDataItem", item);
    }

    @Test
    public void w1_artDataEventStoresArtFiles() throws Exception {
        // Delivering a state first gives a created service instance to pass to the runnable.
        WearListenerService service = WearHost.deliver("/device", WearHost.STATE);
        WearHost host = new WearHost();
        // Every getFdForAsset answer streams these same 250 px bytes, whichever asset is asked
        // for.
        host.asset = png(250);
        ArrayList<DataEvent> events = new ArrayList<>();
        events.add(artEvent("http://127.0.0.1/b.png"));
        // The service is passed as both of the runnable's last two arguments.
        AlbumArtDataEventRunnable runnable = new AlbumArtDataEventRunnable(events, service, service);
        // Sets the field on this runnable instance only, so its asset fetches reach this host.
        WearHost.set(runnable, "mGoogleApiClient", host);
        Thread thread = new Thread(runnable);
        // The thread's id is known before start, so it is written first and is already in place
        // when the runnable runs.
        context.getSharedPreferences("WearListenerService", 0).edit().putLong("KEY_THREAD_ID", thread.getId()).commit();
        // A stray file in the cache, which the run is expected to delete.
        File old = new File(context.getCacheDir(), "old.png");
        assertTrue(old.createNewFile());
        thread.start();
        thread.join();
        // Exactly two fetches: one for each asset in the event.
        assertEquals(2, host.calls("getFdForAsset").size());
        assertEquals("http://127.0.0.1/b.png", prefs.getString("artUrl", null));
        // artFile is stored as a name relative to the cache directory, not as a full path.
        assertTrue(new File(context.getCacheDir(), prefs.getString("artFile", null)).isFile());
        assertTrue(prefs.getString("artFileComp", null).endsWith("_COMP.png"));
        assertFalse(old.exists());
    }
}
