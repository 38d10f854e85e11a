package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** P6: getNetStats, getSSIDList and setSSID from the page, through NativeMessageQueue to WifiStateMonitor. */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    /**
     * JUnit builds a new instance for each test, so these fields and received start fresh every
     * time.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * Messages read from the page's queue but not yet returned by await.
     */
    private final List<JSONObject> received = new ArrayList<>();
    private AppStart app;

    /** The phone joins the named Wi-Fi network with the address 127.0.0.1, or has none (null). */
    private void phoneOn(String ssid) throws Exception {
        // A null ssid maps to UNKNOWN_SSID and also clears the active network, so neither the
        // Wi-Fi nor the connectivity service reports Wi-Fi.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? WifiManager.UNKNOWN_SSID : ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // A connected TYPE_WIFI network makes the connection count as Wi-Fi; null means no network
        // at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ssid == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets location on or off and grants or denies both location permissions together.
     */
    private void location(boolean enabled, boolean permitted) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (permitted) {
            shadowOf(context).grantPermissions(permissions);
        } else {
            shadowOf(context).denyPermissions(permissions);
        }
    }

    @Before
    public void setUp() throws Exception {
        phoneOn("Home");
        location(true, true);
        // The scan order (-90, -50, -70 dBm) differs from the signal order, so the getSSIDList
        // test can see the app sort by signal.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Weak", "00:00:00:00:00:01", "", -90, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "", -50, 2412),
                ShadowScanResult.newInstance("Bose ST 10", "00:00:00:00:00:03", "", -70, 2412)));
        // as on a phone, the receiver registered at the start gets the sticky connectivity broadcast
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Launched after the sticky broadcast, so the receiver registered at start gets it.
        app = AppStart.launch();
        app.htmlReady();
    }

    /** Reads the page's queue until a message with this method or id arrives (later ones are kept). */
    private JSONObject await(String methodOrId, long millis) throws Exception {
        // The deadline is checked only after a read, so even a short wait reads the queue at least
        // once.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            JSONArray batch = app.runQueue();
            for (int i = 0; i < batch.length(); i++) {
                received.add(batch.getJSONObject(i));
            }
            for (JSONObject message : received) {
                // optString turns a numeric id such as 10 into "10", so one string matches either
                // a method name or a request id.
                if (methodOrId.equals(message.optString("method")) || methodOrId.equals(message.optString("id"))) {
                    // Returning right after the remove ends the for-each loop, so the list is not
                    // iterated after it changed.
                    received.remove(message);
                    return message;
                }
            }
            // Fails with the unmatched messages once the deadline has passed.
            assertTrue("no " + methodOrId + " in " + received, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Sends a queued request and waits for the native message timer to answer it. */
    private JSONObject request(String method, String params, int id) throws Exception {
        // params is spliced in raw, so it must be JSON text such as "{}".
        app.send("{\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":" + id + "}");
        return await(String.valueOf(id), 10000);
    }

    /**
     * A normal broadcast followed by idling the main looper, so the receiver has run before the
     * test continues.
     */
    private void connectivityChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.idle();
    }

    @Test
    public void getSsidListSendsTheScanBySignalWithTheConnectedNetworkEnabled() throws Exception {
        // Example: signals -50, -70 and -90 give Home first, then the -70 network, then "Weak".
        JSONArray list = request("getSSIDList", "{}", 5).getJSONArray("result");

        assertEquals(3, list.length());
        JSONObject home = list.getJSONObject(0);
        assertEquals("Home", home.getString("ssid"));
        // Only the connected network carries the phone's address and enabled true; the others have
        // enabled false and a null ip-addr.
        assertEquals("127.0.0.1", home.getString("ip-addr"));
        assertEquals("Wireless", home.getString("kind"));
        assertTrue(home.getBoolean("enabled"));
        assertEquals("Bose ST 10", list.getJSONObject(1).getString("ssid"));
        assertEquals("Weak", list.getJSONObject(2).getString("ssid"));
        assertFalse(list.getJSONObject(2).getBoolean("enabled"));
        assertTrue(list.getJSONObject(2).isNull("ip-addr"));

        // getNetStats gives the same three entries as getSSIDList when location is on and
        // permitted.
        assertEquals(3, request("getNetStats", "{}", 6).getJSONArray("result").length());
    }

    @Test
    public void withoutLocationOrItsPermissionOnlyTheCurrentNetworkIsSent() throws Exception {
        // Location on but permission denied leaves only the connected network in the answer.
        location(true, false);
        JSONArray list = request("getNetStats", "{}", 7).getJSONArray("result");
        assertEquals(1, list.length());
        // The exact string also fixes the key order of the JSONObject the app builds.
        assertEquals("{\"enabled\":true,\"ip-addr\":\"127.0.0.1\",\"ssid\":\"Home\",\"kind\":\"Wireless\"}", list.get(0).toString());

        // Location off with permission granted likewise gives only the current network.
        location(false, true);
        assertEquals("Home", request("getNetStats", "{}", 8).getJSONArray("result").getJSONObject(0).getString("ssid"));

        // Without Wi-Fi the list is empty.
        phoneOn(null);
        assertEquals(0, request("getNetStats", "{}", 9).getJSONArray("result").length());
        // mobile data is no Wi-Fi
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(0, request("getNetStats", "{}", 17).getJSONArray("result").length());
    }

    @Test
    public void setSsidAddsTheOpenNetworkAndAnswersWhenTheConnectionChanges() throws Exception {
        // Waits until setSSID has added a configuration; its SSID is in quotes and it allows no
        // key management, so the network is open.
        app.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Bose ST 10\"},\"id\":10}");
        app.waitFor(() -> !wifi.getConfiguredNetworks().isEmpty());
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        assertEquals("\"Bose ST 10\"", configured.get(0).SSID);
        assertTrue(configured.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Joining the wanted network and reporting the change answers request 10 with true,
        // followed by a networkChange whose params are null.
        phoneOn("Bose ST 10");
        connectivityChange();
        assertTrue(await("10", 5000).getBoolean("result"));
        assertTrue(await("networkChange", 5000).isNull("params"));

        // the speaker's network is known now; the phone falls back to another one
        Object enabled = shadowOf(wifi).getLastEnabledNetwork();
        app.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Bose ST 10\"},\"id\":11}");
        app.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != enabled);
        // The phone ends on "Home" instead of the wanted network, so request 11 is answered false,
        // and no second configuration is added for the known SSID.
        phoneOn("Home");
        connectivityChange();
        assertFalse(await("11", 5000).getBoolean("result"));
        assertEquals(1, wifi.getConfiguredNetworks().size());

        // nothing changed: no networkChange
        connectivityChange();
        Thread.sleep(500);
        assertEquals(0, app.runQueue().length());
        // one Wi-Fi callback however often the connectivity changed
        assertEquals(1, shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size());
    }

    @Test
    public void getNetStatsWhileSetSsidIsPending() throws Exception {
        // Request 12 stays pending; the wait ends once the app has enabled a network.
        app.send("{\"method\":\"setSSID\",\"params\":{\"SSID\":\"Bose ST 10\"},\"id\":12}");
        app.waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        // While setSSID is pending and the phone is on another network, getNetStats answers with
        // an empty list, as it does without Wi-Fi.
        phoneOn("Home"); // not joined yet
        assertEquals(0, request("getNetStats", "{}", 13).getJSONArray("result").length());
        phoneOn(null);
        assertEquals(0, request("getNetStats", "{}", 14).getJSONArray("result").length());

        // the phone already is on the wanted network: a scan answers, or an error when it cannot start
        phoneOn("Bose ST 10");
        // On the wanted network, getNetStats sends the full three-entry scan.
        assertEquals(3, request("getNetStats", "{}", 15).getJSONArray("result").length());
        // A scan that cannot start turns the answer into an error message whose method is
        // "result".
        shadowOf(wifi).setStartScanSucceeds(false);
        JSONObject error = request("getNetStats", "{}", 16);
        assertTrue(error.getBoolean("error"));
        assertEquals("result", error.getString("method"));

        // no connectivity change reaches the wanted network within 60 s
        long start = System.currentTimeMillis();
        // No change reaches the wanted network, so request 12 is answered false only after its
        // timeout; the 45 s lower bound shows the answer did not come early.
        assertFalse(await("12", 70000).getBoolean("result"));
        assertTrue(System.currentTimeMillis() - start > 45000);
    }
}
