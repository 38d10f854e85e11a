/*
 * Drives WearDeviceUpdateReceiver by calling onReceive directly with intents whose action is the
 * app prefix plus UPDATE, DISCONNECTED or ART_UPDATE. The receiver's static apiClient is replaced
 * by a WearHost, and the checks read back the Wearable API calls it recorded. setUp resets the
 * receiver's other static fields, so every test starts with nothing sent yet. The receiver sends
 * from its own threads, so each check waits through host.await, which polls the recorded calls.
 * The n7 tests build WearActionListenerService with Robolectric and check the intents it starts,
 * taken one at a time from the application's started-service queue.
 */
package com.tellalin.soundtouch.nuremberg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;
import com.tellalin.soundtouch.nuremberg.wear.WearHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/** Jobs N6 and N7: the phone's side of the bridge to the watch, up to Play services. */
@RunWith(RobolectricTestRunner.class)
public class WearBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Starts connected with no recorded calls; setUp gives it one nearby node, "watch1", and
     * assertMessage looks for that id among each message's arguments.
     */
    private final WearHost host = new WearHost();

    @Before
    public void setUp() throws InterruptedException {
        // The name prefix also catches nested and anonymous classes, whose names are the outer
        // name followed by '$'. Joining them first keeps a send still running from an earlier test
        // out of this test's host and away from the static fields reset below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // receiver threads left by other tests' broadcasts end first
            if (thread.getClass().getName().startsWith(WearDeviceUpdateReceiver.class.getName())) thread.join();
        }
        // The node is nearby, so the receiver has a watch to send to; the no-watch test empties
        // this list.
        host.nodes.add(WearHost.node("watch1", true));
        // The field is static, so giving it to the class reaches the fresh receiver instance that
        // each broadcast call creates.
        WearHost.set(WearDeviceUpdateReceiver.class, "apiClient", host);
        // With no last state, the first UPDATE of each test counts as a change and must be sent.
        WearHost.set(WearDeviceUpdateReceiver.class, "lastState", null);
        WearHost.set(WearDeviceUpdateReceiver.class, "artUrl", null);
        // Starting false means only the test that calls markWearDeviceConnected expects the extra
        // logging-level and art sends.
        WearHost.set(WearDeviceUpdateReceiver.class, "configPending", false);
    }

    @After
    public void tearDown() {
        // Clearing the static client keeps this test's host, and its list of calls, from being
        // used by code that runs after the test.
        WearHost.set(WearDeviceUpdateReceiver.class, "apiClient", null);
    }

    /**
     * The state goes in the "state" extra; DISCONNECTED and ART_UPDATE pass null, which stores an
     * extra whose value is null.
     */
    private void broadcast(String action, String state) {
        new WearDeviceUpdateReceiver().onReceive(context, new Intent("com.tellalin.soundtouch." + action).putExtra("state", state));
    }

    /**
     * call.args holds the Strings, byte arrays and Parcelables that WearHost took from the call,
     * so the node id and the path appear as plain strings. The data is compared as the
     * default-charset bytes of the expected text, so "" expects an empty array, as /disconnect
     * sends. On failure the message lists all the args.
     */
    private static void assertMessage(WearHost.Call call, String path, String data) {
        assertTrue(call.args.toString(), call.args.contains("watch1") && call.args.contains(path));
        assertArrayEquals(data.getBytes(), (byte[]) call.arg(byte[].class));
    }

    /**
     * Writes a 500x400 PNG and records its URL and path, plus logging level "3", in
     * prefs_nuremberg. It uses commit rather than apply, so the values are on disk before the
     * receiver's thread reads them.
     */
    private void storeArt(String url) throws Exception {
        File file = new File(context.getFilesDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        context.getSharedPreferences("prefs_nuremberg", 0).edit()
                .putString("artUrl", url).putString("artFile", file.getPath()).putString("loggingLevel", "3").commit();
    }

    /**
     * The stored bitmap is 500x400, but the asset must decode to 250x250, so the receiver is
     * expected to scale the art to a square before sending. The URL must appear somewhere in the
     * data item's bytes.
     */
    private static void assertArt(WearHost.Call put, String url) {
        PutDataRequest request = (PutDataRequest) put.arg(PutDataRequest.class);
        assertEquals("/art", request.getUri().getPath());
        assertTrue(request.isUrgent());
        assertEquals(1, request.getAssets().size());
        byte[] png = request.getAssets().values().iterator().next().zza(); // the asset's bytes, as Play services carry them
        Bitmap art = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(250, art.getWidth());
        assertEquals(250, art.getHeight());
        assertTrue(new String(request.getData()).contains(url));
    }

    @Test
    public void n6_stateReachesNewlyConnectedWatchWithLevelAndArt() throws Exception {
        storeArt("http://127.0.0.1/a.png");
        // Called before the broadcast, so that one UPDATE also brings the logging level and the
        // art.
        WearDeviceUpdateReceiver.markWearDeviceConnected();
        broadcast("UPDATE", "{\"a\":1}");
        // await returns the n-th call of that API in the order recorded, so the state must be the
        // first message and the logging level the second.
        assertMessage(host.await("sendMessage", 1), "/device", "{\"a\":1}");
        assertMessage(host.await("sendMessage", 2), "/loggingLevel", "3");
        assertArt(host.await("putDataItem", 1), "http://127.0.0.1/a.png");
        // Besides the put, the receiver is expected to delete the data items under /art; the Uri
        // among that call's args names the path.
        assertEquals("/art", ((Uri) host.await("deleteDataItems", 1).arg(Uri.class)).getPath());
    }

    @Test
    public void n6_onlyChangedStatesThenDisconnectAndArtUpdate() throws Exception {
        broadcast("UPDATE", "s1");
        assertMessage(host.await("sendMessage", 1), "/device", "s1");
        // Sending the same state again must not send it again; the final count below proves it.
        broadcast("UPDATE", "s1");
        broadcast("UPDATE", "s2");
        assertMessage(host.await("sendMessage", 2), "/device", "s2");
        broadcast("DISCONNECTED", null);
        assertMessage(host.await("sendMessage", 3), "/disconnect", "");
        storeArt("http://127.0.0.1/b.png");
        // New art goes out as a data item, not as a message.
        broadcast("ART_UPDATE", null);
        assertArt(host.await("putDataItem", 1), "http://127.0.0.1/b.png");
        // Three messages: s1, s2 and /disconnect. So neither the repeated s1 nor ART_UPDATE sent a
        // message.
        assertEquals(3, host.calls("sendMessage").size());
    }

    @Test
    public void n6_noWatchOrNoPlayServicesSendsNothing() throws Exception {
        host.nodes.clear();
        broadcast("UPDATE", "s1");
        // With no nodes, the only call must be the node lookup. The 100 ms sleep gives any late
        // send time to show up before the list is compared.
        host.await("getConnectedNodes", 1);
        Thread.sleep(100);
        assertEquals(Collections.singletonList("getConnectedNodes"), host.apis());

        WearHost.set(WearDeviceUpdateReceiver.class, "apiClient", null); // Play services itself is absent here
        broadcast("UPDATE", "s2");
        // The sleep lets the receiver's thread run. The receiver is then expected to have built a
        // client of its own in place of the null. If it had not, isConnected would be called on
        // null and the test would fail.
        Thread.sleep(1000);
        assertFalse(((GoogleApiClient) WearHost.get(WearDeviceUpdateReceiver.class, "apiClient")).isConnected());
    }

    @Test
    public void n6_closeBroadcastsShareTheConnectionInTurn() throws Exception {
        final AtomicBoolean first = new AtomicBoolean(true);
        final List<String> offline = new CopyOnWriteArrayList<>();
        // Any call made while the client is disconnected is added to offline. An empty list proves
        // the DISCONNECTED broadcast did not cut the shared client away from under the parked
        // UPDATE call.
        WearHost slowHost = new WearHost() { // the first call is slow, so a second broadcast overtakes it
            @Override public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
                // 300,000,000 ns is 0.3 s, and only the first call is held up.
                if (first.getAndSet(false)) LockSupport.parkNanos(300_000_000L);
                // The call's text serves only to make a failure readable.
                if (!isConnected()) offline.add(call.toString());
                return super.enqueue(call);
            }
        };
        slowHost.nodes.add(WearHost.node("watch1", true));
        WearHost.set(WearDeviceUpdateReceiver.class, "apiClient", slowHost);
        broadcast("UPDATE", "s1");
        broadcast("DISCONNECTED", null);
        // The two messages awaited are the /device message from the UPDATE and the /disconnect
        // message.
        slowHost.await("sendMessage", 2);
        assertEquals(Collections.emptyList(), offline);
    }

    private WearActionListenerService actionService() {
        // create() runs the service's onCreate before the test calls its listener methods.
        return Robolectric.buildService(WearActionListenerService.class).create().get();
    }

    private Intent nextStarted() {
        // Each call takes the next started service off the queue, and null means none is left, so
        // every check uses up exactly one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void n7_watchPathsBecomeControllerActions() {
        WearActionListenerService service = actionService();
        // Each path should start DeviceControllerService with "action_" plus the path minus its
        // slash, e.g. "/prev" gives "action_prev".
        String[] paths = {"/play", "/pause", "/next", "/prev", "/power", "/visible", "/hidden"};
        for (String path : paths) {
            service.onMessageReceived(WearHost.<MessageEvent>fake(MessageEvent.class, "getPath", path, "getData", new byte[0]));
            Intent intent = nextStarted();
            assertEquals(DeviceControllerService.class.getName(), intent.getComponent().getClassName());
            assertEquals("action_" + path.substring(1), intent.getAction());
        }
        service.onMessageReceived(WearHost.<MessageEvent>fake(MessageEvent.class, "getPath", "/volume", "getData", "35".getBytes()));
        // The message data is decimal text read as an int, so "35" becomes the extra 35. The
        // default of -1 makes a missing extra fail the check.
        assertEquals(35, nextStarted().getIntExtra("extra_volume", -1));
        service.onMessageReceived(WearHost.<MessageEvent>fake(MessageEvent.class, "getPath", "/preset", "getData", "4".getBytes()));
        assertEquals(4, nextStarted().getIntExtra("extra_preset", -1));
        service.onMessageReceived(WearHost.<MessageEvent>fake(MessageEvent.class, "getPath", "/authServer", "getData", new byte[0]));
        // The queue was emptied by the reads above, so null means /authServer started nothing.
        assertNull(nextStarted());
    }

    @Test
    public void n7_nearbyWatchStartsControllerElseHidden() throws Exception {
        // The selected device and a connected Wi-Fi network are both set up front. Between the two
        // capability events, only the node's nearby flag changes.
        context.getSharedPreferences("prefs_nuremberg", 0).edit().putString("selectedDevice", "{\"id\":\"X\",\"ip\":\"127.0.0.1\"}").commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WearActionListenerService service = actionService();
        service.onCapabilityChanged(WearHost.<CapabilityInfo>fake(CapabilityInfo.class,
                "getName", "soundtouch_wear_connection_capability", "getNodes", Collections.singleton(WearHost.node("w", false))));
        // A node that is not nearby must start nothing.
        assertNull(nextStarted());
        service.onCapabilityChanged(WearHost.<CapabilityInfo>fake(CapabilityInfo.class,
                "getName", "soundtouch_wear_connection_capability", "getNodes", Collections.singleton(WearHost.node("w", true))));
        // The same node, now nearby, must start the controller with action_update.
        assertEquals("action_update", nextStarted().getAction());

        host.nodes.clear();
        // apiClient is an instance field here, so it is set on this service object rather than on
        // the class.
        WearHost.set(service, "apiClient", host);
        // An empty node list is expected to lead to a capability query. Because the host has no
        // nodes, that query then leads to action_hidden.
        service.onConnectedNodes(Collections.emptyList());
        host.await("getCapability", 1);
        assertEquals("action_hidden", nextStarted().getAction());
    }
}
