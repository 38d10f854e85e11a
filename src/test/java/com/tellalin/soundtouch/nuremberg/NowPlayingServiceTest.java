/*
 * Runs DeviceControllerService under Robolectric against a Speaker object serving on port 8080.
 * The tests drive the service with start intents and watch the UPDATE, DISCONNECTED and ART_UPDATE
 * broadcasts it sends. setUp stores the selected speaker, the sources and the language file
 * through prepare, starts the speaker, registers a receiver that queues those broadcasts, then
 * creates and starts the service. The service works off the test thread, so awaitBroadcast keeps
 * idling the main looper while polling until a decoded state passes a check. Speaker methods
 * change the device side, command sends later intents, and tearDown destroys both.
 */
package com.tellalin.soundtouch.nuremberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.speaker.Speaker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs N1-N4: the now-playing service against the speaker stand-in on 127.0.0.1:8080. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingServiceTest {
    /**
     * Used both as the stored selected-device id and as the Speaker's id, so the state's device id
     * can be checked against it.
     */
    static final String MAC = "A0B1C2D3E4F5";
    /**
     * internet_radio has skipPos -1 and stopOverride true. stored_music has default positions 1
     * and stopOverride false. The transport checks expect next off and stop on for the first, and
     * next and prev on for the second.
     */
    static final String SOURCE_DATA = "{\"general\":{\"lang\":\"en\"},\"sources\":{"
            + "\"internet_radio\":{\"sourceName\":\"Internet Radio\",\"skipPos\":-1,\"skipPrevPos\":-1,\"stopOverride\":true},"
            + "\"stored_music\":{\"sourceName\":\"Stored Music\",\"skipPos\":{\"default\":1},\"skipPrevPos\":{\"default\":1},\"stopOverride\":false}}}";

    /**
     * Filled by the receiver registered in setUp and drained by awaitBroadcast.
     */
    private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
    private Context context;
    private Speaker speaker;
    private ServiceController<DeviceControllerService> service;

    /** What GabboDataReceiver and the web UI leave behind: the selected speaker, the sources, the unzipped lang file. */
    static void prepare(Context context, boolean wifi) throws Exception {
        context.getSharedPreferences("prefs_nuremberg", 0).edit()
                .putString("selectedDevice", "{\"id\":\"" + MAC + "\",\"ip\":\"127.0.0.1\"}")
                .putString("sourceData", SOURCE_DATA).commit();
        // curr_dir names the app directory holding the UI files. The language file is copied under
        // it so LanguageTranslator finds it there.
        context.getSharedPreferences("GABBO_PREF", 0).edit().putString("curr_dir", "ui").commit();
        File lang = new File(context.getDir("ui", 0), "lang/lang_en.xml");
        lang.getParentFile().mkdirs();
        // The path is relative to the working directory. Any copy from an earlier test is
        // replaced.
        Files.copy(new File("src/main/html/lang/lang_en.xml").toPath(), lang.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With wifi true, a connected Wi-Fi network is active. With false, there is no active
        // network at all.
        NetworkInfo info = wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prepare(context, true);
        speaker = new Speaker("Living Room", MAC);
        // The speaker is started before the service so that the service's first connection finds
        // the port open.
        speaker.start(8080, 0);
        IntentFilter filter = new IntentFilter("com.tellalin.soundtouch.UPDATE");
        filter.addAction("com.tellalin.soundtouch.DISCONNECTED");
        filter.addAction("com.tellalin.soundtouch.ART_UPDATE");
        // One receiver collects all three actions, so any test can wait on any of them.
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Start id 1 with action_update, the same action the receivers start it with.
        service = Robolectric.buildService(DeviceControllerService.class, new Intent("action_update")).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        // A test may have destroyed and rebuilt the service. Stopping the speaker frees port 8080
        // for the next test.
        if (service != null) service.destroy();
        speaker.stop();
    }

    private Intent awaitBroadcast(String action, Predicate<DeviceState> test) throws InterruptedException {
        // Each pass idles the main looper so the service's posted work runs and its broadcasts
        // reach the receiver, then waits up to 20 ms. States are decoded from the JSON extra with
        // Gson. Intents that fail the check are dropped, not requeued. After 30 seconds the test
        // fails and lists what the speaker received.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = broadcasts.poll(20, TimeUnit.MILLISECONDS);
            if (intent != null && intent.getAction().equals(action)
                    && (test == null || test.test(new Gson().fromJson(intent.getStringExtra("state"), DeviceState.class)))) {
                // Idling once more lets main-thread work queued alongside the broadcast finish
                // before the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return intent;
            }
        }
        fail("no " + action + " after " + speaker.getReceived());
        return null;
    }

    private DeviceState awaitState(Predicate<DeviceState> test) throws InterruptedException {
        return new Gson().fromJson(awaitBroadcast("com.tellalin.soundtouch.UPDATE", test).getStringExtra("state"), DeviceState.class);
    }

    private void command(Intent intent) {
        // Later commands reach the same service instance with start id 2.
        service.withIntent(intent).startCommand(0, 2);
    }

    private static int artWidth(View view) {
        Drawable art = ((ImageView) view.findViewById(R.id.contentArtWork)).getDrawable();
        return art instanceof BitmapDrawable ? ((BitmapDrawable) art).getBitmap().getWidth() : 0; // the source's placeholder shape until the art is in
    }

    private View notificationView() {
        // 901 is the id the notification is looked up under. apply inflates its RemoteViews so
        // real views can be inspected.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(901);
        assertNotNull(n);
        return n.contentView.apply(context, null);
    }

    @Test
    public void connectsAndBroadcastsTheSpeakerStateAndItsUpdates() throws Exception {
        // Waits for a state that carries the device name, volume 30 and preset 1 together, since
        // earlier broadcasts may hold only part of it.
        DeviceState state = awaitState(s -> s.presets.current == 1 && s.device.volume == 30 && s.device.name != null);
        assertEquals(MAC, state.device.id);
        assertEquals("Living Room", state.device.name);
        assertEquals("Jazz Radio", state.getTitle());
        assertEquals("Internet", state.getSummary());
        assertEquals("PLAY_STATE", state.nowPlaying.playState);
        assertEquals("Internet Radio", state.source.name);
        // Follows SOURCE_DATA: stopOverride true enables stop, and skipPos -1 disables next.
        assertTrue(state.source.isPlayable && state.source.stopEnabled && !state.source.nextEnabled);
        assertEquals("Blue Album", state.presets.names[1]);
        // Preset 4 is not set on the speaker, so its name at index 3 is null.
        assertNull(state.presets.names[3]);
        assertEquals("Preset not set", state.translations.trans_NotSet);

        speaker.setVolume(55);
        awaitState(s -> s.device.volume == 55);
        // The stored name is a translation key, so the new name at index 3 shows it was replaced
        // through the language file.
        speaker.storePreset(4, new Speaker.Item("AUX", "", "", "", "##TRANS_AuxInput##"));
        assertEquals("AUX input", awaitState(s -> s.presets.names[3] != null).presets.names[3]);

        speaker.dropConnections();
        awaitBroadcast("com.tellalin.soundtouch.DISCONNECTED", null);
        // Waits up to 5 s, 100 passes of 50 ms, for the thread named WritingThread to end.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "WritingThread".equals(t.getName())); i++) {
            Thread.sleep(50); // the dropped socket's writer reports its own error first, as it does long before a user's next tap
        }
        // sent counts what the speaker had received before the first command after the drop.
        int sent = speaker.getReceived().size();
        command(new Intent("action_volume").putExtra("extra_volume", 40)); // reconnects; the socket is still opening: nothing is sent
        // Waits up to 10 s for four new messages on the new connection before sending the next
        // volume command.
        for (int i = 0; i < 200 && speaker.getReceived().size() < sent + 4; i++) Thread.sleep(50);
        command(new Intent("action_volume").putExtra("extra_volume", 60));
        awaitState(s -> s.device.volume == 60);
    }

    @Test
    public void missingPongsDisconnect() throws Exception {
        // The connection must be up, shown by a named device, before the pongs stop.
        awaitState(s -> s.device.name != null);
        speaker.answerPings = false; // pings go out every 8 s; the third one without a pong ends the connection
        awaitBroadcast("com.tellalin.soundtouch.DISCONNECTED", null);
        assertTrue(speaker.getReceived().stream().filter(m -> m.contains("url=\"now_playing\"")).count() > 2); // polled every 5 s
    }

    @Test
    public void stateIsBroadcastWhenTheSourcesArriveAfterTheSpeakerAnswered() throws Exception {
        // Restarts the service with sourceData removed, so no state can be built after the speaker
        // answers.
        service.destroy();
        context.getSharedPreferences("prefs_nuremberg", 0).edit().remove("sourceData").commit();
        int sent = speaker.getReceived().size();
        service = Robolectric.buildService(DeviceControllerService.class, new Intent("action_update")).create().startCommand(0, 1);
        // Waits up to 10 s for four new requests from the restarted service.
        for (int i = 0; i < 200 && speaker.getReceived().size() < sent + 4; i++) Thread.sleep(50);
        Thread.sleep(1000); // no sources yet: no state can be broadcast
        shadowOf(Looper.getMainLooper()).idle();
        // Clears what is queued, so the following wait can only be met by a broadcast sent after
        // the sources are stored.
        broadcasts.clear();
        context.getSharedPreferences("prefs_nuremberg", 0).edit().putString("sourceData", SOURCE_DATA).commit();
        // A new action_update makes the service see the stored sources and broadcast its state.
        command(new Intent("action_update"));
        assertEquals("Internet Radio", awaitState(null).source.name);
    }

    @Test
    public void transportIntentsBecomeSpeakerRequests() throws Exception {
        awaitState(s -> s.presets.current == 1 && s.device.volume == 30);
        command(new Intent("action_pause"));
        awaitState(s -> "PAUSE_STATE".equals(s.nowPlaying.playState));
        // 140 is requested and the state reports 100, so the value is capped at 100 somewhere on
        // the way.
        command(new Intent("action_volume").putExtra("extra_volume", 140));
        awaitState(s -> s.device.volume == 100);
        // Preset 2 holds stored_music, for which SOURCE_DATA enables next and prev.
        command(new Intent("action_preset").putExtra("extra_preset", 2));
        DeviceState state = awaitState(s -> s.presets.current == 2);
        assertEquals("stored_music", state.source.id);
        assertTrue(state.source.nextEnabled && state.source.prevEnabled);
        command(new Intent("action_next"));
        assertEquals("The Band", awaitState(s -> "Track 2".equals(s.nowPlaying.track)).getSummary());
        command(new Intent("action_preset").putExtra("extra_preset", 5)); // not set: nothing is sent
        // Power while playing puts the speaker into standby.
        command(new Intent("action_power"));
        awaitState(s -> "standby".equals(s.source.id));
        assertEquals("STANDBY", speaker.getSource());
        // Exactly one select request, the one for preset 2, and exactly two messages carrying
        // POWER reached the speaker.
        assertEquals(1, speaker.getReceived().stream().filter(m -> m.contains("url=\"select\"")).count());
        assertEquals(2, speaker.getReceived().stream().filter(m -> m.contains(">POWER<")).count());
    }

    @Test
    public void notificationShowsTheStateAndArtTogglesAndHides() throws Exception {
        awaitState(s -> s.presets.current == 1 && s.device.name != null);
        // The notification may first show the source's placeholder, so it is re-inflated for up to
        // 10 s until the 500-pixel-wide art bitmap is in.
        long end = System.currentTimeMillis() + 10000;
        View view;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            view = notificationView();
        } while (artWidth(view) != 500 && System.currentTimeMillis() < end);
        assertEquals(500, artWidth(view));
        assertEquals("Jazz Radio", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Internet", ((TextView) view.findViewById(R.id.summary)).getText().toString());
        // internet_radio's skipPos -1 shows nextDisabled and hides next.
        assertEquals(View.VISIBLE, view.findViewById(R.id.playPause).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.nextDisabled).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.next).getVisibility());

        Application app = (Application) context;
        // Drains the service starts recorded so far, so the next one read is the one the click
        // causes.
        while (shadowOf(app).getNextStartedService() != null) { }
        // Button 2, pressed while the speaker plays, is expected to start the service with
        // action_pause.
        context.sendBroadcast(new Intent("com.tellalin.soundtouch.NOTIFICATION_CLICK").putExtra("button", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("action_pause", shadowOf(app).getNextStartedService().getAction());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismissing removes notification 901 and sets the notification flag to true. The
        // ENABLE_NOTIFICATION broadcast then sets it back to false.
        context.sendBroadcast(new Intent("com.tellalin.soundtouch.NOTIFICATION_DISMISS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(901));
        assertTrue(context.getSharedPreferences("prefs_nuremberg", 0).getBoolean("notification", false));
        new GabboDataReceiver().onReceive(context, new Intent("com.tellalin.soundtouch.ENABLE_NOTIFICATION"));
        assertFalse(context.getSharedPreferences("prefs_nuremberg", 0).getBoolean("notification", true));

        // After re-enabling, the next state, from a PLAY press, posts the notification again. A
        // DISCONNECTED broadcast then removes it.
        speaker.press("PLAY");
        awaitState(s -> "PLAY_STATE".equals(s.nowPlaying.playState));
        assertNotNull(shadowOf(nm).getNotification(901));
        context.sendBroadcast(new Intent("com.tellalin.soundtouch.DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(901));
    }

    @Test
    public void albumArtIsDownloadedScaledAndStored() throws Exception {
        // After the first ART_UPDATE, the stored URL equals the speaker's art URL and the stored
        // bitmap is 500 pixels wide.
        awaitBroadcast("com.tellalin.soundtouch.ART_UPDATE", null);
        assertEquals(speaker.getArtUrl(), AlbumArtUpdateReceiver.getArtUrl(context));
        assertEquals(500, AlbumArtUpdateReceiver.getArtBitmap(context).getWidth());
    }
}
