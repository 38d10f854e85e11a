/*
 * Tests the page bridge of the launched app. The first test covers stored data, constants, time
 * zone, legal paths, opening a browser, page logging to the external log file and hiding the
 * rotate blocker. The second covers what reaches the page before htmlReady, the LAN status, the
 * 24-hour format, and messages that must produce nothing. The third checks that the selected
 * speaker and source data reach prefs_nuremberg and start DeviceControllerService, but only while
 * the app is resumed.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.tellalin.soundtouch.nuremberg.DeviceControllerService;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @After
    public void stopFileLogging() {
        // Shuts the logger down after every test; pageBridgeJob turns on logging to a file through
        // the loggingLevel preference.
        SoundTouchLogger.shutdown();
    }

    static JSONObject reply(AppStart app, String json) throws Exception {
        app.send(json);
        // Waits for the message whose id matches the request's id as text; for example, id 3 waits
        // for id "3". optInt yields 0 for a missing id, which would then wait for "0".
        return app.awaitMessage(String.valueOf(new JSONObject(json).optInt("id")));
    }

    /** The phone's Wi-Fi, as the host reports it. */
    static void wifi(NetworkInfo.State state) {
        // Makes a Wi-Fi NetworkInfo the active network. CONNECTED maps to detailed state
        // CONNECTED, and any other state maps to DISCONNECTED.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    static boolean keepAwake(AppStart app) {
        // True when the window carries the keep-screen-on flag.
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void pageBridgeJob() throws Exception {
        // commit writes the level before launch, so the app already sees it when it starts. With
        // external storage mounted, the page's log message later reaches the log file.
        RuntimeEnvironment.getApplication().getSharedPreferences("GABBO_PREF", 0).edit().putString("loggingLevel", "5").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppStart app = AppStart.launch();

        app.htmlReady();
        app.waitFor(() -> AppContainer.getInstance().getNavigator().isHidden());
        // htmlReady with keepawake true has set the keep-screen-on flag.
        assertTrue(keepAwake(app));
        assertEquals(View.VISIBLE, app.webView().getVisibility());

        app.send("{\"method\":\"setData\",\"params\":{\"name\":\"lastSource\",\"value\":\"AUX\"},\"id\":2}");
        assertEquals("AUX", RuntimeEnvironment.getApplication().getSharedPreferences("GABBO_PREF", 0).getString("lastSource", null));
        assertEquals("AUX", reply(app, "{\"method\":\"getData\",\"params\":{\"name\":\"lastSource\"},\"id\":3}").get("result"));
        // The constant is compared as an exact string.
        assertEquals("5af49e38d27c16b05af49e38d27c16b0",
                reply(app, "{\"method\":\"getConstant\",\"params\":{\"name\":\"iM01\"},\"id\":4}").get("result"));
        JSONObject zone = reply(app, "{\"method\":\"getTimeZone\",\"params\":{},\"id\":5}").getJSONObject("result");
        assertEquals(TimeZone.getDefault().getID(), zone.get("timezoneInfo"));
        assertEquals("TIME_FORMAT_12HOUR_ID", zone.get("timeFormat"));
        assertEquals("../app_legal/platform_license.txt",
                reply(app, "{\"method\":\"getLegalDocPath\",\"params\":{\"type\":\"lcns\",\"lang\":\"en\"},\"id\":6}").get("result"));
        // awaitMessage drains the whole queue on every try, so an empty queue means no further
        // message came after the last reply.
        assertEquals(0, app.runQueue().length());

        app.send("{\"method\":\"openUrl\",\"params\":{\"url\":\"http://127.0.0.1/help\"},\"id\":7}");
        // openUrl starts a browsable ACTION_VIEW intent that carries the URL unchanged.
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://127.0.0.1/help", browser.getDataString());

        app.send("{\"method\":\"log\",\"params\":{\"msg\":\"page says hello\"},\"id\":8}");
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SoundTouchLogs/SoundTouchLog-Phone.txt");
        // The page's text lands in the phone log file under the GBO-LOGWEB tag.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("GBO-LOGWEB: page says hello"));

        View blocker = app.activity.findViewById(com.tellalin.soundtouch.R.id.rotate_blocker);
        // The blocker is shown first, so the wait proves that unblock set it to GONE.
        blocker.setVisibility(View.VISIBLE);
        app.bridge().unblock();
        app.waitFor(() -> blocker.getVisibility() == View.GONE);
    }

    @Test
    public void repliesComeBeforeHtmlReadyAndBadMessagesAreIgnored() throws Exception {
        AppStart app = AppStart.launch();

        // replies are queued before htmlReady, other messages are not
        app.bridge().sendInboundUri("app://dropped");
        assertEquals(0, app.runQueue().length());
        // Unknown names are answered with an empty string rather than null or an error.
        assertEquals("", reply(app, "{\"method\":\"getData\",\"params\":{\"name\":\"unknown\"},\"id\":1}").get("result"));
        assertEquals("", reply(app, "{\"method\":\"getConstant\",\"params\":{\"name\":\"unknown\"},\"id\":2}").get("result"));
        assertEquals("../app_legal/eula_de.txt",
                reply(app, "{\"method\":\"getLegalDocPath\",\"params\":{\"type\":\"eula\",\"lang\":\"de\"},\"id\":3}").get("result"));

        wifi(NetworkInfo.State.DISCONNECTED);
        // The LAN status follows the active network that wifi() installs.
        assertEquals(false, reply(app, "{\"method\":\"getLanStatus\",\"params\":{},\"id\":4}").get("result"));
        wifi(NetworkInfo.State.CONNECTED);
        assertEquals(true, reply(app, "{\"method\":\"getLanStatus\",\"params\":{},\"id\":5}").get("result"));

        // With TIME_12_24 set to "24" the format turns to 24-hour; in pageBridgeJob, where it was
        // not set, the reply was 12-hour.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("TIME_FORMAT_24HOUR_ID",
                reply(app, "{\"method\":\"getTimeZone\",\"params\":{},\"id\":6}").getJSONObject("result").get("timeFormat"));

        // A truncated JSON text, an unknown method and plain text each leave nothing on the queue.
        app.send("{\"method\":\"getData\",\"params\":");
        app.send("{\"method\":\"noSuchMethod\",\"params\":{},\"id\":7}");
        app.send("not json at all");
        assertEquals(0, app.runQueue().length());

        // index.html sends htmlReady without keepawake: the page shows and the screen may turn off
        app.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A null id is accepted as well.
        app.send("{\"method\":\"htmlReady\",\"params\":{},\"id\":null}");
        app.waitFor(() -> AppContainer.getInstance().getNavigator().isHidden());
        assertFalse(keepAwake(app));
        assertTrue(AppLifecycle.htmlReady);
    }

    private static String setData(String name, String value) throws Exception {
        // Always uses id 9; callers do not wait for a reply.
        return new JSONObject().put("method", "setData")
                .put("params", new JSONObject().put("name", name).put("value", value)).put("id", 9).toString();
    }

    @Test
    public void selectedSpeakerAndSourcesReachTheNowPlayingService() throws Exception {
        AppStart app = AppStart.launch();
        wifi(NetworkInfo.State.CONNECTED);
        String speaker = "{\"id\":\"A81B6A536A98\",\"ip\":\"127.0.0.1\"}";
        String sources = "{\"general\":{\"lang\":\"en\"},\"sources\":[]}";
        SharedPreferences nuremberg = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_nuremberg", 0);

        app.send(setData("selectedDevice", speaker));
        app.send(setData("sourceData", sources));
        assertEquals(speaker, nuremberg.getString("selectedDevice", null));
        assertEquals(sources, nuremberg.getString("sourceData", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each getNextStartedService call consumes one intent and returns null once none are left,
        // so the loop skips other services until DeviceControllerService is found.
        while (started != null && !DeviceControllerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(started);

        // only the resumed app tells the service
        app.controller.pause();
        // Paused, the app does not write the new selection, so prefs_nuremberg keeps the earlier
        // speaker.
        app.send(setData("selectedDevice", "{\"id\":\"OTHER\",\"ip\":\"127.0.0.2\"}"));
        assertEquals(speaker, nuremberg.getString("selectedDevice", null));
    }
}
