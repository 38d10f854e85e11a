/*
 * Keeps process-wide app state in static flags and turns integer lifecycle events into calls on
 * the web view helper, the service controller and the settings manager's network receiver. Events
 * sent through postEvent or notifyState before start are buffered in pendingEvents under the class
 * lock. start marks the class started, replays the buffer in posting order, and lets later events
 * run at once on the caller's thread. release drops the buffer and makes later events buffer
 * again. Preferences are strings in the private GABBO_PREF file, reached through the container's
 * context.
 */
package com.tellalin.soundtouch.android.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's state and preferences (GABBO_PREF), and the lifecycle events that drive
 * the web view helper, the service controller and the network monitor.
 */
public class AppLifecycle {
    private static final String TAG = "GBO-LIFE";

    /**
     * Only the resume event (81) sets this to true; the exit event and initState set it back to
     * false.
     */
    public static boolean appReady = false;
    public static boolean htmlReady = false;
    /**
     * Set by the exit event (4) and the blocker-shown event (90), and cleared only by the
     * blocker-hidden event (91). While it is true, the service-connected event starts no discovery
     * and isDiscoveryDisabled reports true.
     */
    public static boolean stopped = false;
    public static boolean legacyAndroid = false;
    public static boolean keyboardVisible = false;
    public static boolean guiInstallPending = false;
    public static boolean oauthInProgress = false;
    public static int oauthRequestId = 0;
    public static final Map<String, String> oauthHeaders = new HashMap<>();

    /**
     * Read and written under the class lock. While it is false, postEvent queues events instead of
     * handling them.
     */
    private static boolean started = false;
    /**
     * Tracks discovery callbacks 3 and 4, so that the blocker-hidden event restarts discovery only
     * when it is not already running.
     */
    private static boolean discoveryRunning = false;
    private static final List<Integer> pendingEvents = new ArrayList<>();

    /**
     * Looks the file up on every call, so AppContainer must already hold a context before any
     * preference is read or written.
     */
    private static SharedPreferences prefs() {
        return AppContainer.getInstance().getContext().getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE);
    }

    public static String getPreference(String key) {
        return getPreference(key, null);
    }

    public static String getPreference(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setPreference(String key, String value) {
        // A null value removes the key rather than storing null. apply updates memory at once, so
        // a getPreference right after sees the change.
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    public static void clearPreferences() {
        prefs().edit().clear().apply();
    }

    public static String getStartPage() {
        return "index.html";
    }

    public static boolean isDiscoveryDisabled() {
        return stopped;
    }

    /**
     * Leaves started and stopped untouched, so a stopped flag set by an earlier exit survives
     * until a blocker-hidden event.
     */
    public static synchronized void initState() {
        appReady = false;
        htmlReady = false;
        guiInstallPending = false;
        oauthInProgress = false;
        discoveryRunning = false;
        pendingEvents.clear();
    }

    /** Handles the events posted before the start, and every later one as it comes. */
    public static void start() {
        List<Integer> events;
        // The queue is copied and cleared inside the lock and handled outside it. started is
        // already true during replay, so an event posted by a handler goes straight to handleEvent
        // and is not lost in the copied list.
        synchronized (AppLifecycle.class) {
            started = true;
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        for (int event : events) {
            handleEvent(event);
        }
    }

    public static synchronized void release() {
        started = false;
        pendingEvents.clear();
    }

    public static void postEvent(int event) {
        synchronized (AppLifecycle.class) {
            if (!started) {
                pendingEvents.add(event);
                return;
            }
        }
        // Handling runs outside the lock, so events from different threads are not serialized
        // against each other.
        handleEvent(event);
    }

    public static void notifyState(int state) {
        postEvent(state);
    }

    /** Discovery callback codes: 3 started, 4 stopped. */
    public static void notifyCallback(int code) {
        SoundTouchLogger.logInfo(TAG, "discovery callback " + code);
        // Codes other than 3 and 4 are only logged.
        if (code == 3) {
            discoveryRunning = true;
        } else if (code == 4) {
            discoveryRunning = false;
        }
    }

    private static void handleEvent(int event) {
        SoundTouchLogger.logInfo(TAG, "event " + event);
        AppContainer container = AppContainer.getInstance();
        MainActivityHelper helper = container.getWebViewController();
        GabboServiceController updater = container.getUpdater();

        // Unknown codes fall to default and only leave the log line.
        switch (event) {
            case 0: // start
                // Order matters: the helper is initialized before the UI loads. The UI loads
                // index.html from the directory in the curr_dir preference, which is null when
                // unset.
                helper.initialize();
                container.getSettingsManager().registerNetworkReceiver();
                updater.startService();
                helper.loadUi(getPreference("curr_dir"), getStartPage(), false);
                break;
            case 4: // exit
                container.getSettingsManager().unregisterNetworkReceiver();
                // Exit also cancels the native message queue's timer. It sets stopped, so a later
                // service-connected event starts no discovery.
                container.getNativeMessageQueue().cancelTimer();
                appReady = false;
                stopped = true;
                break;
            case 40: // rotation locked
                container.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 71: // service connected
                if (!stopped) {
                    updater.startDeviceDiscovery();
                }
                break;
            case 81: // resume
                appReady = true;
                break;
            case 90: // blocker shown, the app is stopped
                stopped = true;
                updater.stopDeviceDiscovery();
                break;
            case 91: // blocker hidden, the app is back
                stopped = false;
                // Example: after callback 3 with no callback 4 since, discoveryRunning is true, so
                // hiding the blocker starts no second discovery.
                if (!discoveryRunning) {
                    updater.startDeviceDiscovery();
                }
                break;
            case 99: // back or error OK
                helper.exitApp();
                break;
            default:
                break;
        }
    }
}
