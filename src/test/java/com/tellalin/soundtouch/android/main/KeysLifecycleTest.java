/*
 * Checks what reaches the page from the activity's lifecycle and input: hardware keys, back in the
 * web view, root layout changes for the soft keyboard, pause and resume, activity recreation and
 * the exitApp command. Each test launches the app through AppStart and drives it through the
 * Robolectric activity or its controller. It then reads the page's message queue with received(),
 * which keeps, in order, only buttonPress, keyboardEvent and app-prefixed messages. The exitApp
 * test also runs a local WebSocket server that the app connects to.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;

import com.tellalin.soundtouch.android.services.SoundTouchService;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KeysLifecycleTest {
    private AppStart app;

    /**
     * Sends one key event with the given repeat count to the activity, then lets AppStart.idle()
     * run the work it queued before the next key.
     */
    private void key(int code, int action, int repeat) {
        app.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
        AppStart.idle();
    }

    /** Key, keyboard and sleep/wake messages the page got, in order. */
    private List<String> received() {
        List<String> got = new ArrayList<>();
        JSONArray messages = app.runQueue();
        for (int i = 0; i < messages.length(); i++) {
            String method = messages.optJSONObject(i).optString("method");
            JSONObject params = messages.optJSONObject(i).optJSONObject("params");
            // A buttonPress becomes "<button> <event>" and a keyboardEvent becomes "keyboard
            // <visible> <height> <diffHeight>". Any method starting with "app" is kept by name,
            // and all other messages are dropped.
            if (method.equals("buttonPress")) {
                got.add(params.optString("button") + " " + params.optString("event"));
            } else if (method.equals("keyboardEvent")) {
                got.add("keyboard " + params.optBoolean("visible") + " " + params.optInt("height") + " " + params.optInt("diffHeight"));
            } else if (method.startsWith("app")) {
                got.add(method);
            }
        }
        return got;
    }

    @Test
    public void keysAndPauseResumeReachThePage() {
        app = AppStart.launch();
        app.htmlReady();
        app.runQueue();
        // Four downs with repeat counts 0 to 3 give only two volumeUp buttonDown messages in the
        // expected list, and the back key's down and up give only back buttonUp.
        for (int repeat = 0; repeat < 4; repeat++) {
            key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, repeat);
        }
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP, 0);
        // The back key in the web view: Robolectric's WebView provider drops key events, so hand them
        // to the web view's key listener as Chromium's view delegate does.
        View.OnKeyListener webKeys = ReflectionHelpers.getField(ReflectionHelpers.getField(app.webView(), "mListenerInfo"), "mOnKeyListener");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            webKeys.onKey(app.webView(), KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        // Pausing and then resuming the activity sends appSleep and then appWake.
        app.controller.pause();
        app.controller.resume();

        assertEquals(List.of("volumeUp buttonDown", "volumeUp buttonDown", "volumeUp buttonUp",
                "volumeDown buttonDown", "volumeDown buttonUp", "back buttonUp", "appSleep", "appWake"), received());
    }

    /** Each web view is released when its activity goes, else the next activity's attach waits for it forever. */
    @Test
    public void recreatedActivityReleasesItsWebViewWhenDestroyed() {
        app = AppStart.launch();
        app.controller.recreate();
        // Waits until the recreated activity has loaded its page before it is torn down.
        app.waitFor(() -> app.loadedUrl() != null);
        app.controller.pause().stop().destroy();
        assertNull(app.webView());
    }

    /**
     * Lays out the root view at the given height, keeping its width, then fires the global layout
     * callback that the keyboard messages follow from.
     */
    private void layOutRoot(View root, int height) {
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void keyboardEventOnEachLayoutWhileShownAndOnceWhenHidden() {
        app = AppStart.launch();
        app.htmlReady();
        app.runQueue();
        View root = app.activity.findViewById(android.R.id.content).getRootView();
        int height = root.getHeight();
        // Two layouts 300 pixels taller than the first give two keyboard true messages, each with
        // height + 300 and diffHeight 300. The two layouts back at the original height give a
        // single keyboard false with diffHeight 0.
        layOutRoot(root, height + 300);
        layOutRoot(root, height + 300);
        layOutRoot(root, height);
        layOutRoot(root, height);

        assertEquals(List.of("keyboard true " + (height + 300) + " 300", "keyboard true " + (height + 300) + " 300",
                "keyboard false " + height + " 0"), received());
    }

    @Test
    public void pauseWhileTheOAuthWindowIsOpenIsNoSleep() {
        app = AppStart.launch();
        app.htmlReady();
        // The oauth command opens the OAuth window. Pausing and resuming while it is open sends no
        // appSleep or appWake, so received() stays empty.
        app.send("{\"method\":\"oauth\",\"params\":{\"service\":\"s\",\"serviceURL\":\"http://127.0.0.1:9/a\",\"callbackURL\":\"\"},\"id\":2}");
        app.controller.pause();
        app.controller.resume();
        assertEquals(List.of(), received());
    }

    @Test
    public void exitAppClosesSocketsStopsTheServiceAndFinishes() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer speaker = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            // Sends one message as soon as the app connects, which the app passes to the page as
            // socketReceive.
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { conn.send("<updates/>"); }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { closed.countDown(); }
            @Override public void onMessage(WebSocket conn, String message) { }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        speaker.start();
        // Waits for onStart so that the server is listening before the app is told to connect.
        started.await(5, TimeUnit.SECONDS);
        app = AppStart.launch();
        app.htmlReady();
        app.send("{\"method\":\"getDeviceList\",\"params\":null,\"id\":null}");
        app.send("{\"method\":\"socketCreate\",\"params\":{\"uID\":\"S1\",\"ip\":\"ws://127.0.0.1:" + speaker.getPort() + "\"},\"id\":null}");
        // The socketReceive message shows the socket is open before exitApp is sent.
        app.awaitMessage("socketReceive");

        app.send("{\"method\":\"exitApp\",\"params\":null,\"id\":null}");

        // exitApp closes the socket to this server, stops SoundTouchService, unbinds one service
        // connection and finishes the activity.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        Application context = RuntimeEnvironment.getApplication();
        assertEquals(SoundTouchService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        assertTrue(app.activity.isFinishing());
        speaker.stop(1000);
    }
}
