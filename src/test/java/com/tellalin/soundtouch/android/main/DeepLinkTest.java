/*
 * Tests deep links delivered through the ReceiveDeepLink broadcast receiver. A music service login
 * link must reach the page as an inboundURI message, whether it arrives before the app is ready or
 * after. A config link must store its values, broadcast changes to the now-playing service and
 * reload the page with the values as query parameters. The config link must wait for htmlReady,
 * and values that are out of range or unchanged must be skipped.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String AMAZON = "soundtouch://app/musicservice/amazon/login?code=";
    private static final String CONFIG = "soundtouch://app/bose/config?";

    /**
     * Sends an explicit broadcast carrying the link in the uri extra, then idles the main looper
     * so the receiver handles it.
     */
    private static void deepLink(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, CGabboMainActivity.ReceiveDeepLink.class).putExtra("uri", uri));
        AppStart.idle();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** The config broadcasts the app sent to the now-playing service, as "action=extra". */
    private static List<String> configBroadcasts() {
        // Keeps intents whose action contains HANDLE_, takes the text after the last dot, and
        // appends the authServer extra, or loggingLevel when there is no authServer. For example,
        // an action ending in HANDLE_LOGLEVEL_CHANGE with loggingLevel "3" gives
        // "HANDLE_LOGLEVEL_CHANGE=3".
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction() != null && i.getAction().contains("HANDLE_"))
                .map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + "="
                        + i.getExtras().getString(i.hasExtra("authServer") ? "authServer" : "loggingLevel"))
                .collect(Collectors.toList());
    }

    @Test
    public void amazonLoginReachesThePageBeforeAndAfterTheAppIsReady() throws Exception {
        // The first link thus arrives while the app counts as not ready; the check after htmlReady
        // shows it was kept for the page.
        AppLifecycle.initState(); // a new process: the app is not ready yet
        deepLink(AMAZON + "1");
        AppStart app = AppStart.launch();
        app.htmlReady();
        assertEquals(AMAZON + "1", app.awaitMessage("inboundURI").getJSONObject("params").get("uri"));

        // Once the page is ready, a link is forwarded without further waiting.
        deepLink(AMAZON + "2");
        assertEquals(AMAZON + "2", app.awaitMessage("inboundURI").getJSONObject("params").get("uri"));
    }

    @Test
    public void configDeepLinkStoresTheValuesTellsTheServiceAndReloadsThePage() {
        AppStart app = AppStart.launch();
        app.htmlReady();
        WebView page = app.webView();

        deepLink(CONFIG + "authServer=2&loggingLevel=3&disableUpdates=1");
        // The reload builds a new WebView, so the wait looks for a different instance that has
        // loaded a URL.
        app.waitFor(() -> app.webView() != page && app.loadedUrl() != null);
        Uri url = Uri.parse(app.loadedUrl());
        assertEquals("2", url.getQueryParameter("authServer"));
        assertEquals("3", url.getQueryParameter("loggingLevel"));
        assertEquals("1", url.getQueryParameter("disableUpdates"));
        assertEquals("1", prefs("GABBO_PREF").getString("disableUpdates", null));
        // authServer and loggingLevel are broadcast in that order; disableUpdates is only stored
        // and broadcast nowhere.
        assertEquals(List.of("HANDLE_AUTHSERVER_CHANGE=2", "HANDLE_LOGLEVEL_CHANGE=3"), configBroadcasts());
        assertEquals("3", prefs("prefs_nuremberg").getString("loggingLevel", null));
    }

    @Test
    public void configWaitsForHtmlReadyAndIgnoresOutOfRangeOrUnchangedValues() {
        AppStart app = AppStart.launch();
        deepLink(CONFIG + "loggingLevel=4");
        // Before htmlReady the config link is not applied; htmlReady applies it.
        assertNull(prefs("GABBO_PREF").getString("loggingLevel", null));
        app.htmlReady();
        assertEquals("4", prefs("GABBO_PREF").getString("loggingLevel", null));
        WebView page = app.webView();

        // Every value in these two links is either out of range or equal to the stored one, so
        // nothing is stored, the page is not reloaded, and only the first link's broadcast
        // remains.
        deepLink(CONFIG + "authServer=4&loggingLevel=6&disableUpdates=yes");
        deepLink(CONFIG + "authServer=-1&loggingLevel=4");
        AppStart.idle();
        // The same WebView instance shows that no reload took place.
        assertSame(page, app.webView());
        assertTrue(AppLifecycle.htmlReady);
        assertNull(prefs("GABBO_PREF").getString("authServer", null));
        assertNull(prefs("GABBO_PREF").getString("disableUpdates", null));
        assertEquals("4", prefs("GABBO_PREF").getString("loggingLevel", null));
        assertEquals(List.of("HANDLE_LOGLEVEL_CHANGE=4"), configBroadcasts());
    }
}
