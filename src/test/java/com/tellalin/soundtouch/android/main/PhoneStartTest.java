/*
 * Launches the app and parses the URL it loaded. That URL must be a file: URL to an index.html
 * that exists on disk. It must carry each listed query parameter, fixed values for native_version
 * and authServer, and a deviceInfo JSON message. It must sit in a directory named after the
 * curr_dir preference.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {

    @Test
    public void startUnzipsTheWebUiAndLoadsIndexWithItsQuery() {
        AppStart app = AppStart.launch();

        Uri url = Uri.parse(app.loadedUrl());
        assertEquals("file", url.getScheme());
        assertTrue(url.getPath().endsWith("/index.html"));
        assertTrue(new File(url.getPath()).isFile());
        // Checks only that each parameter is present; the assertions below fix the values of three
        // of them.
        for (String name : new String[]{"protocol_version", "native_version", "tablet", "screen_size",
                "deviceInfo", "authServer", "fv"}) {
            assertTrue(name, url.getQueryParameter(name) != null);
        }
        assertEquals("18.1.5 release", url.getQueryParameter("native_version"));
        assertEquals("0", url.getQueryParameter("authServer"));
        assertTrue(url.getQueryParameter("deviceInfo").contains("\"method\":\"deviceInfo\""));
        // The unzipped UI's folder name is "app_" followed by the stored curr_dir preference,
        // tying the loaded page to that preference.
        assertEquals(new File(url.getPath()).getParentFile().getName(), "app_" + AppLifecycle.getPreference("curr_dir"));
    }
}
