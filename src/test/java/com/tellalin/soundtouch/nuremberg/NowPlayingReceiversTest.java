/*
 * Robolectric tests of three broadcast receivers: the connectivity receiver, the data receiver
 * that stores the selected speaker and the source JSON, and the album-art receiver. The start
 * tests read started services from the application shadow. They expect DeviceControllerService
 * with action_update only when prepare reported a Wi-Fi network. The art test expects a file URL
 * to be neither stored nor announced with ART_UPDATE.
 */
package com.tellalin.soundtouch.nuremberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job N5 (the service starts on Wi-Fi only) and the art receiver's refusal of non-http URLs. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingReceiversTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preference file that prepare and the receivers write into.
        prefs = app.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
    }

    /**
     * Takes the next recorded startService intent and checks it targets DeviceControllerService. A
     * null intent would throw here, so it is called only where a start is expected.
     */
    private Intent startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DeviceControllerService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void connectivityReenablesTheNotificationAndStartsTheServiceOnWifi() throws Exception {
        NowPlayingServiceTest.prepare(app, true);
        // The flag is set to true first, so the test can see the receiver set it to false when
        // Wi-Fi is up.
        prefs.edit().putBoolean("notification", true).commit();
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("action_update", startedService().getAction());
        assertFalse(prefs.getBoolean("notification", true));

        // Without Wi-Fi and with no connectivity, the flag goes back to true and no service start
        // is recorded. The failover case that follows gives the same result.
        NowPlayingServiceTest.prepare(app, false);
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(prefs.getBoolean("notification", false));
        assertNull(shadowOf(app).getNextStartedService());
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true).putExtra(ConnectivityManager.EXTRA_IS_FAILOVER, true));
        assertTrue(prefs.getBoolean("notification", false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectedDeviceIsStoredAndStartsTheServiceOnWifiOnly() throws Exception {
        NowPlayingServiceTest.prepare(app, false);
        String device = "{\"id\":\"00112233AABB\",\"ip\":\"127.0.0.1\"}";
        // This broadcast goes through the system with the package set, so its receiver runs only
        // when the main looper is idled. Without Wi-Fi the JSON is stored, but nothing starts.
        app.sendBroadcast(new Intent("com.tellalin.soundtouch.DATA_SELECTED_DEVICE").putExtra("data", device).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(device, prefs.getString("selectedDevice", null));
        assertNull(shadowOf(app).getNextStartedService());

        NowPlayingServiceTest.prepare(app, true);
        // Called directly with the feature list: the data is stored under sourceData and, with
        // Wi-Fi up, the service starts.
        new GabboDataReceiver().onReceive(app, new Intent("com.tellalin.soundtouch.DATA_FEATURE_LIST").putExtra("data", "{}"));
        assertEquals("{}", prefs.getString("sourceData", null));
        assertEquals("action_update", startedService().getAction());
    }

    @Test
    public void artWithAnUnsupportedProtocolIsRefused() throws Exception {
        // The art URL uses the file scheme. The sleep and the idle give any background download,
        // and its main-thread follow-up, time to run before the checks.
        new AlbumArtUpdateReceiver().onReceive(app, new Intent("com.tellalin.soundtouch.UPDATE")
                .putExtra("state", "{\"nowPlaying\":{\"art\":\"file:///etc/hostname\"}}"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AlbumArtUpdateReceiver.getArtUrl(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.tellalin.soundtouch.ART_UPDATE".equals(i.getAction())));
    }
}
