/*
 * Runs the whole app's discovery against speakers announced over the loopback network.
 * wifiOnLoopback makes the phone's Wi-Fi look connected with address 127.0.0.1. setUp empties the
 * static registries and sends a sticky connectivity broadcast before a test launches the app.
 * awaitList polls the page's queue for a devices or servers message whose uIDs are exactly the
 * wanted set, and records every method name it reads. Each speaker created is closed in tearDown.
 * The tests cover finding a speaker and removing it on byebye or expiry, finding it over jmDNS
 * alone, and stopping and restarting discovery with Wi-Fi and with the activity lifecycle.
 */
package com.tellalin.soundtouch.android.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.android.main.AppStart;
import com.tellalin.soundtouch.speaker.SpeakerDiscovery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** P3: the page's getDeviceList / getHrmsList with speaker stand-ins on the loopback network. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    static final String KITCHEN = "A0B1C2D3E4F5";
    static final String BATH = "0C1D2E3F4A5B";
    /**
     * Each speaker created by the test; tearDown closes them all, so their sockets do not leak
     * into the next test.
     */
    private final List<SpeakerDiscovery> speakers = new ArrayList<>();
    /**
     * Method names of all messages read by awaitList; cleared mid-test to check what is sent after
     * a given point.
     */
    private final Set<String> methodsSeen = new HashSet<>();
    private AppStart app;

    /** The phone's Wi-Fi is connected with the address 127.0.0.1, so discovery picks the loopback interface. */
    public static void wifiOnLoopback(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Before
    public void setUp() {
        wifiOnLoopback(true);
        SoundTouchDevice.clearDevices(); // lists and listeners of an earlier app in this JVM
        ServerRegistry.close();
        // as on a phone, the receiver registered at the start gets the sticky connectivity broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() throws IOException {
        if (app != null) {
            // Discovery is stopped only when an app was launched; the updater is reached through
            // the AppContainer singleton.
            AppContainer.getInstance().getUpdater().stopDeviceDiscovery();
        }
        for (SpeakerDiscovery speaker : speakers) {
            speaker.close();
        }
    }

    private SpeakerDiscovery speaker(String mac, int maxAge) throws IOException {
        // 8090 and 8085 are the ports the speaker announces; the server check below expects port
        // 8085.
        SpeakerDiscovery speaker = new SpeakerDiscovery(mac, "Speaker " + mac, 8090, 8085, maxAge);
        speakers.add(speaker);
        speaker.start();
        return speaker;
    }

    private void startApp() {
        app = AppStart.launch();
        app.htmlReady();
        app.send("{\"method\":\"getDeviceList\",\"params\":{},\"id\":2}");
    }

    private JSONArray awaitDevices(String... uids) throws Exception {
        return awaitList("devices", uids);
    }

    /** Reads the page's queue until a devices or servers message lists exactly the given uIDs (25 s at most). */
    private JSONArray awaitList(String method, String... uids) throws Exception {
        // A set, so the order of uIDs does not matter; no uids means waiting for an empty list.
        Set<String> wanted = new HashSet<>(Arrays.asList(uids));
        long end = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < end) {
            JSONArray messages = app.runQueue();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                methodsSeen.add(message.optString("method"));
                JSONArray devices = message.optJSONArray("params");
                // The method is checked first, so uidsOf only sees the params of the wanted
                // messages.
                if (method.equals(message.optString("method")) && uidsOf(devices).equals(wanted)) {
                    return devices;
                }
            }
            Thread.sleep(50);
        }
        // Reached only after 25 s without an exact match.
        throw new AssertionError("no " + method + " message with " + wanted);
    }

    private static Set<String> uidsOf(JSONArray list) {
        Set<String> uids = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            uids.add(list.optJSONObject(i).optString("uID"));
        }
        return uids;
    }

    /**
     * Reads the device registry itself rather than the page's messages, so it works while nothing
     * is sent to the page.
     */
    private static Set<String> known() {
        Set<String> uids = new HashSet<>();
        for (String[] device : SoundTouchDevice.getDeviceList()) {
            uids.add(device[0]);
        }
        return uids;
    }

    @Test
    public void getDeviceListFindsTheSpeakerAndItsByebyeRemovesIt() throws Exception {
        SpeakerDiscovery kitchen = speaker(KITCHEN, 1800);
        startApp();

        JSONObject found = awaitDevices(KITCHEN).getJSONObject(0);
        assertEquals("127.0.0.1", found.getString("ip"));

        app.send("{\"method\":\"getHrmsList\",\"params\":{},\"id\":3}");
        // The server list is expected to carry the server's uuid in upper case.
        JSONObject server = awaitList("servers", kitchen.serverUuid.toUpperCase()).getJSONObject(0);
        assertEquals("127.0.0.1", server.getString("ip"));
        assertEquals("8085", server.getString("port"));
        app.send("{\"method\":\"stopHrmsUpdates\",\"params\":{},\"id\":4}");
        // Cleared right after stopHrmsUpdates, so the final check covers only messages read after
        // it.
        methodsSeen.clear();

        speaker(BATH, 1800);
        awaitDevices(KITCHEN, BATH);
        // The byebye removes the kitchen speaker without waiting for its 1800 s max-age.
        kitchen.byebye();
        awaitDevices(BATH);
        assertFalse("servers sent after stopHrmsUpdates", methodsSeen.contains("servers"));
    }

    @Test
    public void aSpeakerWhoseMaxAgeExpiresIsRemoved() throws Exception {
        // A max-age of 2 s means the closed speaker is dropped once no announcement refreshes it,
        // which ends in an empty devices message.
        SpeakerDiscovery bath = speaker(BATH, 2);
        startApp();
        awaitDevices(BATH);
        bath.close();
        awaitDevices();
    }

    @Test
    public void jmDnsFindsTheSpeakerByItsMacRecord() throws Exception {
        // Launched without the page or getDeviceList, and with SSDP stopped, so only jmDNS can add
        // the speaker.
        app = AppStart.launch();
        AppContainer.getInstance().getUpdater().stopDeviceDiscovery(); // SSDP off: only jmDNS can find it
        speaker(KITCHEN, 1800);
        JmDnsDiscovery jmDns = AppContainer.getInstance().getJmDnsDiscovery();
        jmDns.startJmDns();
        try {
            app.waitFor(() -> SoundTouchDevice.getDeviceList().size() == 1);
            // A device row holds the uID and then the ip.
            assertEquals(Arrays.asList(KITCHEN, "127.0.0.1"), Arrays.asList(SoundTouchDevice.getDeviceList().get(0)));
        } finally {
            jmDns.stopJmDns();
        }
    }

    @Test
    public void discoveryStopsWithoutWifiOrWhileTheAppIsStoppedAndStartsAgain() throws Exception {
        speaker(KITCHEN, 1800);
        startApp();
        awaitDevices(KITCHEN);

        // Losing Wi-Fi must empty the registry and keep discovery off, so a new speaker stays
        // unknown for 500 ms.
        wifiOnLoopback(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.idle();
        assertTrue(known().isEmpty());
        speaker(BATH, 1800);
        Thread.sleep(500);
        assertTrue("found while Wi-Fi is off", known().isEmpty());

        // With Wi-Fi back, discovery resumes and finds both speakers.
        wifiOnLoopback(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitDevices(KITCHEN, BATH);

        // Stopping the activity empties the registry, and starting it again finds both speakers.
        app.controller.pause().stop();
        assertTrue(known().isEmpty());
        app.controller.restart().start().resume();
        awaitDevices(KITCHEN, BATH);
    }
}
