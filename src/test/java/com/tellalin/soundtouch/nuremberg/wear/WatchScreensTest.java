/*
 * Puts a speaker state on the watch with WearHost.deliver, opens each screen with Robolectric,
 * checks its views, then presses controls and reads what was sent back to the phone. Those sends
 * are the sendMessage calls recorded by host, which is installed as DeviceControls' static client.
 * Sends run off the main thread, so checks on them go through host.message or host.await, which
 * poll while idling the main looper. Every state is a variant of WearHost.STATE with one piece of
 * text replaced. The screens covered are the main card, the controls, the quick presets, the
 * preset list and voice commands.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.tellalin.soundtouch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs W2-W5: the watch screens showing the stored state and sending controls toward the phone. */
@RunWith(RobolectricTestRunner.class)
public class WatchScreensTest {
    private final WearHost host = new WearHost() {
        @Override // as with Play services, a call on a disconnected client never reaches the phone
        public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
            // The call is returned without a result, so a caller waiting on it gets no answer.
            return isConnected() ? super.enqueue(call) : call;
        }
    };

    @Before
    public void setUp() {
        // One nearby node named "phone", as the destination the watch sends to.
        host.nodes.add(WearHost.node("phone", true));
        // client is static, so every DeviceControls use in the test goes through this host.
        WearHost.set(DeviceControls.class, "client", host);
    }

    private static String state(String from, String to) {
        // replace changes every match, so each "from" must be text that occurs once in STATE. Each
        // variant starts again from STATE and does not keep changes made by an earlier call.
        return WearHost.STATE.replace(from, to);
    }

    private static void tap(View button) {
        // Both events use time 0 and point (0,0). A view that reacts to touch events, and not only
        // to performClick, still sees a full press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static int icon(Activity activity) {
        // Reads which drawable resource the play/pause/power button currently shows.
        return shadowOf(((ImageView) activity.findViewById(R.id.playPausePower)).getDrawable()).getCreatedFromResId();
    }

    private static Drawable background(Activity activity) {
        return activity.findViewById(R.id.layout).getBackground();
    }

    private static String confirmation(Activity activity) {
        // Takes the next started activity, expected to be the confirmation screen, and returns the
        // message it was asked to show.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(ConfirmationActivity.EXTRA_MESSAGE);
    }

    @Test
    public void w2_mainCardShowsStateAndTapPauses() throws Exception {
        WearHost.deliver("/device", WearHost.STATE);
        MainCardActivity card = Robolectric.setupActivity(MainCardActivity.class);
        assertEquals("So What", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals("Miles Davis", ((TextView) card.findViewById(R.id.summary)).getText().toString());
        // STATE is in PLAY_STATE, so the button offers pause.
        assertEquals(R.drawable.ic_pause, icon(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.albumImage).getVisibility());
        // No art file is stored here, so the album image shows the soundtouch placeholder.
        assertEquals(R.drawable.soundtouch, shadowOf(((ImageView) card.findViewById(R.id.albumImage)).getDrawable()).getCreatedFromResId());
        // Waits for the card's /visible message, so the card has finished starting before it is
        // clicked.
        host.message("/visible");
        card.findViewById(R.id.contentLayout).performClick();
        // /pause is sent with empty data, and the icon flips to play at once, without waiting for
        // a new state.
        assertEquals("", host.message("/pause"));
        assertEquals(R.drawable.ic_play, icon(card));
        WearHost.deliver("/device", state("\"volume\":30", "\"volume\":31")); // still playing: the speaker has not caught up
        assertEquals(R.drawable.ic_play, icon(card));
    }

    @Test
    public void w2_artSourceBackgroundsAndPlayButtonRules() throws Exception {
        // The file name matches the artFile preference set below, and the URL matches the art URL
        // in STATE.
        File art = new File(WearListenerService.getArtWorkFolder(RuntimeEnvironment.getApplication()), "1.png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("artUrl", "http://127.0.0.1/a.png").putString("artFile", "1.png").commit();
        // With stopEnabled true, the playing card offers stop rather than pause.
        WearHost.deliver("/device", state("\"prevEnabled\":false", "\"prevEnabled\":false,\"stopEnabled\":true"));
        MainCardActivity card = Robolectric.setupActivity(MainCardActivity.class);
        // The stored art becomes the bitmap background, and the album image is hidden.
        assertTrue(background(card) instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.albumImage).getVisibility());
        assertEquals(R.drawable.ic_stop, icon(card));

        // Bluetooth and aux sources replace the art with their own source images.
        WearHost.deliver("/device", state("\"id\":\"spotify\"", "\"id\":\"bluetooth\""));
        assertEquals(R.drawable.bluetooth, shadowOf(background(card)).getCreatedFromResId());
        WearHost.deliver("/device", state("\"id\":\"spotify\"", "\"id\":\"aux\""));
        assertEquals(R.drawable.aux_image, shadowOf(background(card)).getCreatedFromResId());
        card.findViewById(R.id.contentLayout).performClick(); // nothing to send for aux
        // While buffering, the button shows play.
        WearHost.deliver("/device", state("\"PLAY_STATE\"", "\"BUFFERING_STATE\""));
        assertEquals(R.drawable.ic_play, icon(card));
        card.findViewById(R.id.contentLayout).performClick(); // ignored while buffering
        // Replaces the whole source with a standby source that is not playable. The card then
        // turns black, shows the album image again and offers power.
        WearHost.deliver("/device", state("\"id\":\"spotify\",\"name\":\"SPOTIFY\",\"isPlayable\":true", "\"id\":\"standby\",\"isPlayable\":false"));
        assertEquals(Color.BLACK, ((ColorDrawable) background(card)).getColor());
        assertEquals(View.VISIBLE, card.findViewById(R.id.albumImage).getVisibility());
        assertEquals(R.drawable.ic_power, icon(card));
        card.findViewById(R.id.contentLayout).performClick();
        host.message("/power");
        // Across all the clicks above, neither /play nor /pause may have been sent.
        assertFalse(host.calls("sendMessage").toString(), sent("/play") || sent("/pause"));
    }

    private boolean sent(String path) {
        // Compares whole strings, so only an exact path among a message's args counts.
        for (WearHost.Call c : host.calls("sendMessage")) if (c.args.contains(path)) return true;
        return false;
    }

    @Test
    public void w3_controlsStepVolumeWithinBoundsAndSkip() throws Exception {
        WearHost.deliver("/device", state("\"volume\":30", "\"volume\":98"));
        ControlsActivity controls = Robolectric.setupActivity(ControlsActivity.class);
        ProgressBar bar = controls.findViewById(R.id.progressBar);
        tap(controls.findViewById(R.id.volumeUp));
        // The volume seems to move in steps of 5 kept within 0 to 100, which fits every check:
        // 98+5 is capped at 100, 100-5-5 gives 90, and 3-5 is floored at 0.
        assertEquals("100", host.message("/volume"));
        assertEquals(100, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(controls.findViewById(R.id.volumeDown));
        tap(controls.findViewById(R.id.volumeDown));
        // Polls for up to 300 × 10 ms until three capability lookups are seen, one for the up tap
        // and one for each down tap.
        for (int i = 0; i < 300 && host.calls("getCapability").size() < 3; i++) Thread.sleep(10); // both asked before either is answered
        host.await("sendMessage", 3);
        // 90 rather than 93 shows that the second step down started from the 95 just sent, not
        // from the 98 in the state.
        assertEquals(90, bar.getProgress());
        tap(controls.findViewById(R.id.next));
        host.message("/next");
        // prevEnabled is false in STATE, so back is disabled and tapping it must send no /prev.
        assertFalse(controls.findViewById(R.id.back).isEnabled());
        tap(controls.findViewById(R.id.back));
        tap(controls.findViewById(R.id.playPause));
        host.message("/pause");
        assertFalse(sent("/prev"));

        WearHost.deliver("/device", state("\"volume\":30", "\"volume\":3"));
        Thread.sleep(2000); // the bar fades after a second; the next step starts from the state
        // Idling the main looper by one second runs the delayed fade; the next step then starts
        // from the newly delivered volume of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(controls.findViewById(R.id.volumeDown));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void w4_quickPresetsMarkCurrentAndKeepChoice() throws Exception {
        WearHost.deliver("/device", WearHost.STATE);
        QuickPresetsActivity quick = Robolectric.setupActivity(QuickPresetsActivity.class);
        CircleButton preset1 = quick.findViewById(R.id.preset1), preset2 = quick.findViewById(R.id.preset2), preset3 = quick.findViewById(R.id.preset3);
        // Preset 2 has no name in STATE, so it is unset and disabled.
        assertFalse(preset2.isEnabled());
        assertEquals(Color.WHITE, preset1.bgColor);
        // STATE marks preset 1 as current, so it is white and cannot be chosen again.
        assertFalse(preset1.isEnabled());
        tap(preset3);
        assertEquals("3", host.message("/preset"));
        assertEquals("Preset Selected", confirmation(quick));
        // The chosen preset is marked at once, before any new state arrives.
        assertEquals(Color.WHITE, preset3.bgColor);
        WearHost.deliver("/device", state("\"volume\":30", "\"volume\":31")); // the speaker has not caught up yet
        assertEquals(Color.WHITE, preset3.bgColor);
        // A state that still names preset 1 as current does not undo the choice; preset 1 turns
        // black.
        assertEquals(Color.BLACK, preset1.bgColor);

        tap(quick.findViewById(R.id.presetButton));
        assertEquals(PresetsActivity.class.getName(), shadowOf(quick).getNextStartedActivity().getComponent().getClassName());
        // Moves the presets object under an unused key, so the JSON stays valid but has no
        // presets.
        WearHost.deliver("/device", state("\"presets\":{", "\"presets\":null,\"unused\":{")); // a state with no presets
        tap(preset1);
        // No checks follow: the tap and the opening of the list must simply not throw when there
        // are no presets.
        Robolectric.setupActivity(PresetsActivity.class);
    }

    @Test
    public void w4_presetListShowsNamesAndSelectsSetPreset() throws Exception {
        WearHost.deliver("/device", WearHost.STATE);
        ActivityController<PresetsActivity> controller = Robolectric.buildActivity(PresetsActivity.class).setup();
        WearableListView list = controller.get().findViewById(R.id.list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        // Null names read NOT SET. The blank fourth name is shown as its content item's source,
        // TUNEIN.
        assertEquals(Arrays.asList("Jazz", "NOT SET", "Rock", "TUNEIN", "Talk", "NOT SET"), names);
        // Child 0 is preset 1, the current one, and so it is white.
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        list.getChildAt(0).performClick(); // current one
        list.getChildAt(1).performClick(); // not set
        // Neither the current preset nor an unset one starts a confirmation.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        list.getChildAt(2).performClick();
        // Row index 2 sends preset number 3, one more than the row index.
        assertEquals("3", host.message("/preset"));
        assertEquals("Preset Selected", confirmation(controller.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of looper time, the list closes itself.
        assertTrue(controller.get().isFinishing());
    }

    private String say(String phrase) {
        // Builds a new activity for each phrase, so the state is read again on every call.
        ActivityController<VoiceCommandActivity> controller = Robolectric.buildActivity(VoiceCommandActivity.class).setup();
        Intent speech = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Feeds the activity a successful recognition result that holds just the one phrase.
        shadowOf(controller.get()).receiveResult(speech, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase))));
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        // Returns the confirmation text; the activity must already be finishing.
        return confirmation(controller.get());
    }

    @Test
    public void w5_voicePresetCommandSendsPreset() throws Exception {
        WearHost.deliver("/device", WearHost.STATE);
        assertEquals("Preset 3 selected", say("Play preset three"));
        assertEquals("3", host.message("/preset"));
        // Preset 5 is set ("Talk"), so "five" is accepted as well.
        assertEquals("Preset 5 selected", say("switch to preset five"));
    }

    @Test
    public void w5_spokenWordsUnsetPresetUnknownPhraseAndNoState() throws Exception {
        WearHost.deliver("/device", WearHost.STATE);
        // Sound-alike words must map to the numbers below, e.g. "tree" to 3 and "sex" to 6.
        String[] words = {"won", "to", "too", "tree", "for", "five", "sick", "sex"};
        int[] numbers = {1, 2, 2, 3, 4, 5, 6, 6};
        for (int i = 0; i < words.length; i++) {
            // Only the start of the message is checked, since presets 2 and 6 are unset and answer
            // Not Available instead of selected.
            assertTrue(say("preset " + words[i]).startsWith("Preset " + numbers[i] + " "));
        }
        assertEquals("Preset 2 Not Available", say("preset two"));
        assertEquals("Command not recognized", say("volume up"));
        WearHost.deliver("/disconnect", "");
        ActivityController<VoiceCommandActivity> controller = Robolectric.buildActivity(VoiceCommandActivity.class).setup();
        // Once /disconnect has cleared the state, the activity reports the speaker unavailable as
        // soon as it is set up, without asking for speech.
        assertEquals("SoundTouch not available", confirmation(controller.get()));
        assertTrue(controller.get().isFinishing());
    }
}
