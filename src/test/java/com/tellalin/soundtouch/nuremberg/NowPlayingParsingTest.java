/*
 * Runs under Robolectric to get an Android context, and checks the pieces that turn speaker XML,
 * source JSON and translation keys into what the app shows. ResponseParser fills one DeviceState
 * across several calls, and later calls rely on what earlier ones stored, such as matching
 * now-playing against presets. Other tests cover how SourceController derives transport flags, how
 * DeviceState picks title and summary, how PlaybackController chooses an icon and a command, how
 * WebSocketEventListener routes replies to pending requests, and how LanguageTranslator swaps keys
 * for text.
 */
package com.tellalin.soundtouch.nuremberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.DrawableIds;
import com.tellalin.soundtouch.nuremberg.common.PlaybackController;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchMessage;
import com.tellalin.soundtouch.nuremberg.common.SourceController;
import com.tellalin.soundtouch.nuremberg.d.WebSocketEventListener;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The rules under N1-N3: ResponseParser, SourceController, DeviceState, PlaybackController, LanguageTranslator. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingParsingTest {
    /**
     * The Robolectric application. LanguageTranslator reads its files through this context, so
     * prepare in the translation test writes where the translator looks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses a string into a DOM document and returns its root element, the form the
     * ResponseParser methods take.
     */
    private static Element xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    @Test
    public void responseParserReadsTheSpeakerAndMarksTheCurrentPreset() throws Exception {
        // This test never calls prepare, so no language file is written for this translator.
        LanguageTranslator noLangFile = new LanguageTranslator(context, "en");
        DeviceState state = new DeviceState();
        // All four parse calls write into the same state in order: device, volume, presets, then
        // now-playing, which is matched against the presets stored just before.
        ResponseParser.parseDevice(xml("<info deviceID=\"ABC\"><name>Kitchen</name><type>SoundTouch 10</type></info>"), state);
        ResponseParser.parseVolume(xml("<volume><targetvolume>20</targetvolume><actualvolume>17</actualvolume></volume>"), state);
        ResponseParser.parsePresets(xml("<presets><preset id=\"2\"><ContentItem source=\"TUNEIN\" location=\"/s1\" isPresetable=\"true\">"
                + "<itemName>Radio One</itemName></ContentItem></preset><preset id=\"5\"><ContentItem source=\"SPOTIFY\" location=\"p\">"
                + "<itemName>Mix</itemName></ContentItem></preset></presets>"), state, noLangFile);
        ResponseParser.parseNowPlaying(xml("<nowPlaying source=\"TUNEIN\"><ContentItem source=\"TUNEIN\" location=\"/s1\" isPresetable=\"true\">\n"
                + "  <itemName>Radio One</itemName>\n</ContentItem><artist>Host</artist><art>http://127.0.0.1/a.png</art>"
                + "<playStatus>BUFFERING_STATE</playStatus><streamType>RADIO_STREAMING</streamType></nowPlaying>"), state, noLangFile);
        assertEquals("ABC", state.device.id);
        assertEquals("Kitchen", state.device.name);
        assertEquals("SoundTouch 10", state.device.type);
        // actualvolume 17 wins over targetvolume 20.
        assertEquals(17, state.device.volume);
        // Preset ids are stored at id minus one: id 5 lands at index 4. Index 0 stays null because
        // no preset 1 was sent.
        assertEquals("Mix", state.presets.names[4]);
        assertNull(state.presets.contentItems[0]);
        // The source id is expected in lower case: TUNEIN becomes tunein.
        assertEquals("tunein", state.source.id);
        assertEquals("RADIO_STREAMING", state.source.streamType);
        // The whitespace text nodes around itemName inside ContentItem must not disturb the read.
        assertEquals("Radio One", state.nowPlaying.itemName);
        assertTrue(state.nowPlaying.contentItem.isPresetable);
        // current holds the preset id 2, not its index, because the now-playing ContentItem has
        // the same source and location as preset 2.
        assertEquals(2, state.presets.current);
        assertTrue(state.isBuffering());

        // A second parse of a standby reply without playStatus, art or artist must clear the old
        // art and artist rather than keep them. It also sets INVALID_PLAY_STATUS and sets current
        // to -1, since no preset matches.
        ResponseParser.parseNowPlaying(xml("<nowPlaying source=\"STANDBY\"><ContentItem source=\"STANDBY\"/></nowPlaying>"), state, noLangFile);
        assertEquals("INVALID_PLAY_STATUS", state.nowPlaying.playState);
        assertNull(state.nowPlaying.art);
        assertNull(state.nowPlaying.artist);
        assertEquals(-1, state.presets.current);
    }

    @Test
    public void sourceControllerFlagsComeFromTheSourceData() throws Exception {
        // skipPos and skipPrevPos appear as a number, the word "no", or an object keyed by account
        // type with a default. The checks expect 0 to enable next, and the premium entry 2 to
        // enable prev only for premium, with the default -1 disabling it for "free". "no" disables
        // both.
        SourceController sources = new SourceController(new JSONObject("{\"sources\":{"
                + "\"spotify\":{\"sourceName\":\"Spotify\",\"skipPos\":0,\"skipPrevPos\":{\"default\":-1,\"premium\":2},\"stopOverride\":false},"
                + "\"tunein\":{\"sourceName\":\"TuneIn\",\"skipPos\":\"no\",\"stopOverride\":true},"
                + "\"standby\":{\"sourceName\":\"Standby\",\"skipPos\":1}}}"));
        assertTrue(sources.hasSource("spotify"));
        assertEquals("Spotify", sources.getDisplayName("spotify"));
        assertTrue(sources.isNextEnabled("spotify", null));
        assertTrue(sources.isPrevEnabled("spotify", "premium"));
        assertFalse(sources.isPrevEnabled("spotify", "free"));
        // stopOverride maps directly onto isStopEnabled.
        assertFalse(sources.isStopEnabled("spotify"));
        assertTrue(sources.isStopEnabled("tunein"));
        assertFalse(sources.isNextEnabled("tunein", null));
        assertFalse(sources.isPrevEnabled("tunein", null));
        // special sources are never looked up, unknown ones have no name
        assertTrue(sources.hasSource("standby"));
        assertNull(sources.getDisplayName("standby"));
        assertFalse(sources.isNextEnabled("standby", null));
        // aux is not in the JSON at all, and it also gets no name.
        assertNull(sources.getDisplayName("aux"));
        // A JSON object without a sources key gives an empty table rather than an exception.
        assertFalse(new SourceController(new JSONObject()).hasSource("spotify"));
    }

    @Test
    public void deviceStateTitleAndSummaryFollowWhatIsPlaying() {
        // Each step adds fields to the same state and checks which fields title and summary now
        // come from.
        DeviceState s = new DeviceState();
        s.device.name = "Kitchen";
        s.device.type = "SoundTouch 10";
        // AUX IN with nothing playing: the device name is the title and the device type the
        // summary.
        s.source.name = "AUX IN";
        assertEquals("Kitchen", s.getTitle());
        assertEquals("SoundTouch 10", s.getSummary());

        // BLUETOOTH: the source name is the title and the item name the summary.
        s.source.name = "BLUETOOTH";
        s.nowPlaying.itemName = "Phone";
        assertEquals("BLUETOOTH", s.getTitle());
        assertEquals("Phone", s.getSummary());

        // Another source with no track: itemName becomes the title. The summary is the source name
        // while the play state is invalid, and the station location once it is PLAY_STATE.
        s.source.name = "TuneIn";
        s.nowPlaying.stationLocation = "Boston";
        s.nowPlaying.playState = "INVALID_PLAY_STATUS";
        assertEquals("Phone", s.getTitle());
        assertEquals("TuneIn", s.getSummary());
        s.nowPlaying.playState = "PLAY_STATE";
        assertEquals("Boston", s.getSummary());

        // Once track and artist are set, they take over both lines.
        s.nowPlaying.track = "Song";
        s.nowPlaying.artist = "Singer";
        assertEquals("Song", s.getTitle());
        assertEquals("Singer", s.getSummary());
    }

    @Test
    public void deviceStateClonesWholeAndSerializes() throws Exception {
        // The copy must carry the nested ContentItem's location. Writing it with
        // ObjectOutputStream throws NotSerializableException unless every type reachable from
        // DeviceState is Serializable.
        DeviceState s = new DeviceState();
        s.nowPlaying.contentItem = new DeviceState.ContentItem();
        s.nowPlaying.contentItem.location = "/s1";
        DeviceState copy = s.clone();
        assertEquals("/s1", copy.nowPlaying.contentItem.location);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(copy);
    }

    @Test
    public void socketListenerKeepsProcessingAfterOddResponses() throws Exception {
        // Replies passed to onResponse end up here. The poll below waits up to five seconds, so
        // the test fails instead of hanging if nothing comes.
        final BlockingQueue<SoundTouchMessage> responses = new LinkedBlockingQueue<>();
        WebSocketEventListener listener = new WebSocketEventListener();
        listener.setClient(new WebSocketEventListener.ClientCallback() {
            @Override public void onConnected() { }
            @Override public void onConnectionError() { }
            @Override public void onHeartbeatTimeout() { }
            @Override public void onResponse(SoundTouchMessage message) { responses.add(message); }
        });
        // Requests that await an answer, keyed by requestID. Only id 7 is pending.
        ConcurrentHashMap<Integer, SoundTouchMessage> pending = new ConcurrentHashMap<>();
        pending.put(7, new SoundTouchMessage("volume"));
        listener.setPendingRequests(pending);
        // A message with no request comes first, then one whose requestID is not a number. The
        // third message, matching id 7, must still reach onResponse, so neither of the first two
        // may stop the listener.
        listener.onTextMessage(null, "<msg><header/><body/></msg>");
        listener.onTextMessage(null, "<msg><header><request requestID=\"x\"/></header><body/></msg>");
        listener.onTextMessage(null, "<msg><header><request requestID=\"7\"/></header><body>\n  <volume/></body></msg>");
        // The response is the body's first element, volume, despite the whitespace text before it.
        assertEquals("volume", responses.poll(5, TimeUnit.SECONDS).response.getTagName());
        listener.stopProcessing();
        // The set lookup succeeds only if equals and hashCode treat two messages with the same
        // name as equal.
        assertTrue(new HashSet<>(Arrays.asList(SoundTouchMessage.VOLUME)).contains(new SoundTouchMessage("volume")));
    }

    @Test
    public void playbackControllerPicksTheIconAndKeepsItWhileAToggleIsPending() {
        final List<String> calls = new ArrayList<>();
        // icon[0] holds the last drawable id shown, and icon[1] is 1 when it was shown faded.
        final int[] icon = new int[2];
        PlaybackController controller = new PlaybackController() {
            @Override public void play() { calls.add("play"); }
            @Override public void pause() { calls.add("pause"); }
            @Override public void power() { calls.add("power"); }
            @Override public void showIcon(int iconId, boolean faded) { icon[0] = iconId; icon[1] = faded ? 1 : 0; }
        };
        DeviceState s = new DeviceState();
        // In standby the power icon shows unfaded, and toggling sends power.
        s.source.id = "standby";
        controller.setState(s);
        assertEquals(DrawableIds.ic_power, icon[0]);
        assertEquals(0, icon[1]);
        controller.togglePlayPause();
        assertEquals("[power]", calls.toString());

        // A playable source that is not playing shows play.
        s.source.id = "aux";
        s.source.isPlayable = true;
        controller.setState(s);
        assertEquals(DrawableIds.ic_play, icon[0]);

        // Playing with stop enabled shows stop. With stop disabled it shows pause, and while
        // buffering it shows pause faded.
        s.source.id = "tunein";
        s.nowPlaying.playState = "PLAY_STATE";
        s.source.stopEnabled = true;
        controller.setState(s);
        assertEquals(DrawableIds.ic_stop, icon[0]);
        s.source.stopEnabled = false;
        controller.setState(s);
        assertEquals(DrawableIds.ic_pause, icon[0]);
        s.nowPlaying.playState = "BUFFERING_STATE";
        controller.setState(s);
        assertEquals(DrawableIds.ic_pause, icon[0]);
        assertEquals(1, icon[1]);

        // Toggling while playing sends pause and switches the icon to play at once. The following
        // setState, still in PLAY_STATE, must not bring pause back.
        s.nowPlaying.playState = "PLAY_STATE";
        controller.setState(s);
        controller.togglePlayPause();
        assertEquals("[power, pause]", calls.toString());
        assertEquals(DrawableIds.ic_play, icon[0]);
        controller.setState(s); // the speaker has not caught up yet: the icon stays
        assertEquals(DrawableIds.ic_play, icon[0]);
    }

    @Test
    public void languageTranslatorReplacesKeysFromTheUnzippedLangFile() throws Exception {
        // Writes lang_en.xml into the app directory so the en translator can load it.
        NowPlayingServiceTest.prepare(context, true);
        LanguageTranslator en = new LanguageTranslator(context, "en");
        assertEquals("Preset not set", en.translate("##TRANS_PresetNotSet##", false));
        // With true, a key inside longer text is replaced in place. With false, this same key
        // alone gives an empty string, while PresetNotSet with false gives its text.
        assertEquals("on AUX input now", en.translate("on ##TRANS_AuxInput## now", true));
        assertEquals("", en.translate("##TRANS_AuxInput##", false));
        assertEquals("plain", en.translate("plain", true));
        // A language code with no file leaves the key untouched.
        assertEquals("##TRANS_PresetNotSet##", new LanguageTranslator(context, "xx").translate("##TRANS_PresetNotSet##", false));
    }
}
