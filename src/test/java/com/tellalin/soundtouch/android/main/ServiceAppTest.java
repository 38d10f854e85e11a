/*
 * Sends openApp messages as the page would and inspects the intent the activity starts next, read
 * from its Robolectric shadow. The first test registers a launcher activity so the named package
 * counts as installed. It then expects a launch intent aimed at that component, or a VIEW intent
 * for appUri when one is given. The second test has nothing installed. Two app names then lead to
 * app store links, a third leads to a browsable VIEW intent for fallbackURL, and without
 * fallbackURL nothing starts.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceAppTest {
    /**
     * Assigned by each test, since openApp reads it.
     */
    private AppStart app;

    private Intent openApp(String name, String more) {
        app.send("{\"method\":\"openApp\",\"params\":{\"app\":\"" + name + "\",\"fallbackURL\":\"http://127.0.0.1/"
                + name + "\"" + more + "},\"id\":null}");
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void openAppLaunchesTheInstalledAppByUriOrLaunchIntent() {
        app = AppStart.launch();
        ComponentName spotify = new ComponentName("com.spotify.music", "com.spotify.music.MainActivity");
        ShadowPackageManager packages = shadowOf(app.activity.getPackageManager());
        // Adding the activity with a MAIN/LAUNCHER filter lets the package manager resolve a
        // launch intent for the package, which makes it count as installed.
        packages.addActivityIfNotPresent(spotify);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(spotify, launcher);

        assertEquals(spotify, openApp("spotify", "").getComponent());

        // With appUri given, a VIEW intent for that URI is expected in place of the launch intent.
        Intent byUri = openApp("spotify", ",\"appUri\":\"spotify:home\"");
        assertEquals(Intent.ACTION_VIEW, byUri.getAction());
        assertEquals("spotify:home", byUri.getDataString());
    }

    @Test
    public void withoutTheAppStoreForSpotifyAndQqmusicElseTheFallbackUrl() {
        app = AppStart.launch();

        // Uninstalled, the same request leads to the store's details page for the package, even
        // though appUri is given.
        assertEquals("market://details?id=com.spotify.music", openApp("spotify", ",\"appUri\":\"spotify:home\"").getDataString());
        assertEquals("market://details?id=com.tencent.qqmusic", openApp("qqmusic", "").getDataString());
        // Any other app name falls back to a browsable VIEW intent for its fallbackURL.
        Intent browser = openApp("pandora", "");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/pandora", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // No fallbackURL and no install: no activity may start.
        app.send("{\"method\":\"openApp\",\"params\":{\"app\":\"pandora\"},\"id\":null}");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
