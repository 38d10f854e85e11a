package com.tellalin.soundtouch.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.tellalin.soundtouch.android.services.SoundTouchService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the phone app as Android does (GabboApplication, then the launcher activity), with
 * Robolectric standing in for the host's service binding, and reads the page's side of the bridge.
 */
public class AppStart {
    public final ActivityController<CGabboMainActivity> controller;
    public final CGabboMainActivity activity;

    private AppStart(ActivityController<CGabboMainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    private static SoundTouchService service;

    /** Starts the app and waits until the web view has loaded index.html. */
    public static AppStart launch() {
        // Must come before the activity is built, so that its bindService finds the binder.
        bindServiceAsTheHostDoes();
        AppStart start = new AppStart(Robolectric.buildActivity(CGabboMainActivity.class).setup());
        start.waitFor(() -> start.loadedUrl() != null);
        return start;
    }

    /** Robolectric does not bind services by itself: hand the app SoundTouchService's binder, as Android would. */
    public static void bindServiceAsTheHostDoes() {
        Application app = RuntimeEnvironment.getApplication();
        if (service != null) {
            service.onUnbind(null); // the earlier process ends: its discovery finds nothing for this one
        }
        newProcess(app);
        // Each call makes a new service, and the binder handed over comes from this one.
        service = Robolectric.setupService(SoundTouchService.class);
        Intent bind = new Intent(app, SoundTouchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundTouchService.class), service.onBind(bind));
    }

    /** Each test is a new process of the app: the app's singletons start afresh, as they do on a device. */
    private static void newProcess(Application app) {
        try {
            // Clearing the private static field lets AppContainer.init start from no instance
            // instead of the last test's.
            java.lang.reflect.Field instance = AppContainer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppContainer.init(app);
        // initState leaves started and stopped as the last test left them.
        AppLifecycle.initState();
    }

    public WebView webView() {
        return AppContainer.getInstance().getWebViewController().getWebView();
    }

    public String loadedUrl() {
        WebView view = webView();
        // Null until the web view exists. launch waits this out.
        return view == null ? null : shadowOf(view).getLastLoadedUrl();
    }

    public WebAppBridge bridge() {
        return AppContainer.getInstance().getSessionHelper();
    }

    /** The page tells the app it is ready, as index.html does. */
    public void htmlReady() {
        send("{\"method\":\"htmlReady\",\"params\":{\"keepawake\":true},\"id\":1}");
        waitFor(() -> AppContainer.getInstance().getNavigator().isHidden());
    }

    public void send(String json) {
        bridge().appSend(json);
        idle();
    }

    /** Drains the page's queue, as the page's script does. */
    public JSONArray runQueue() {
        // Each call drains the queue, so messages read here are gone for the next call. A messages
        // field that is not an array counts as no messages.
        try {
            idle();
            Object messages = new JSONObject(bridge().runQueue()).get("messages");
            return messages instanceof JSONArray ? (JSONArray) messages : new JSONArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the page's queue holds a message with the given method (or result id), and returns it. */
    public JSONObject awaitMessage(String methodOrId) {
        // Messages in the same batch as the match are dropped with it, and when several match, the
        // last one is kept. A numeric id is compared as text, so id 4 matches "4".
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            JSONArray messages = runQueue();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (methodOrId.equals(message.optString("method")) || methodOrId.equals(message.optString("id"))) {
                    found[0] = message;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public void waitFor(Condition condition) {
        // Sleeping between idles lets background threads, such as discovery, make progress while
        // the main looper drains.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Rethrown as it is, so a timeout is not wrapped in a second AssertionError.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
