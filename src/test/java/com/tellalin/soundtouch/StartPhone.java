/*
 * Runs the phone app end to end under Robolectric against a local speaker and its discovery
 * responder. It makes Wi-Fi report the loopback address, broadcasts a connectivity change,
 * launches the app and signals htmlReady. It then asks the bridge for the device list until a
 * reply lists a speaker, and prints a second answer. The finally block shuts the responder and
 * speaker down even if a wait times out.
 */
package com.tellalin.soundtouch;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.android.main.AppStart;
import com.tellalin.soundtouch.android.ssdp.DiscoveryTest;
import com.tellalin.soundtouch.speaker.Speaker;
import com.tellalin.soundtouch.speaker.SpeakerDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone start command (see README): the speaker stand-in runs on 127.0.0.1, the phone's Wi-Fi
 * has the address 127.0.0.1, the app starts as Android starts it and the page asks for the speakers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhone {

    @Test
    public void start() throws Exception {
        Speaker speaker = new Speaker("Kitchen", "A0B1C2D3E4F5");
        speaker.start(8080, 0);
        SpeakerDiscovery discovery = new SpeakerDiscovery(speaker.mac, speaker.name, 8090, 8085, 1800);
        discovery.start();
        try {
            DiscoveryTest.wifiOnLoopback(true);
            // A sticky broadcast is also delivered to receivers registered later, so the network
            // receiver registered during launch still sees it.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

            AppStart app = AppStart.launch();
            System.out.println("Screen: " + app.activity.getClass().getSimpleName());
            System.out.println("Web view loads: " + app.loadedUrl());
            app.htmlReady();
            System.out.println("Spinner hidden: " + AppContainer.getInstance().getNavigator().isHidden());
            app.send("{\"method\":\"getDeviceList\",\"params\":{},\"id\":2}");
            // Each attempt drains the page queue for a new devices message; the outer wait repeats
            // until one of them lists at least one speaker.
            app.waitFor(() -> app.awaitMessage("devices").getJSONArray("params").length() > 0);
            app.send("{\"method\":\"getDeviceList\",\"params\":{},\"id\":3}");
            System.out.println("Page gets: " + app.awaitMessage("devices"));
            // Discovery is stopped before the finally block closes the responder and the speaker.
            AppContainer.getInstance().getUpdater().stopDeviceDiscovery();
        } finally {
            discovery.close();
            speaker.stop();
        }
    }
}
