/*
 * Starts a speaker on port 8080 and drives the page's socket messages through the launched app. It
 * checks four things in order. A socketCreate and socketSend sent before getDeviceList must not
 * reach the speaker. After getDeviceList, the speaker's answer comes back to the page as
 * socketReceive. A socketClose from the page is echoed back with the same uID. Closing the
 * connections on the speaker side also reports socketClose. The speaker is stopped in the finally
 * block, so its port is released even when an assertion fails.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellalin.soundtouch.speaker.Speaker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P4: the page's sockets to a speaker (socketCreate / socketSend / socketClose). */
@RunWith(RobolectricTestRunner.class)
public class PageSocketTest {
    /**
     * The speaker's id, used as well as the uID of every socket message, so the assertions compare
     * uIDs against it.
     */
    private static final String MAC = "A0B1C2D3E4F5";
    private static final String CREATE = "{\"method\":\"socketCreate\",\"params\":{\"uID\":\"" + MAC
            + "\",\"ip\":\"ws://127.0.0.1:8080\"},\"id\":5}";
    /**
     * JSONObject.quote escapes the XML's quotes so the XML can sit inside the JSON string value of
     * sendStr; the XML asks the speaker for its volume with requestID 7.
     */
    private static final String SEND = "{\"method\":\"socketSend\",\"params\":{\"uID\":\"" + MAC + "\",\"sendStr\":"
            + JSONObject.quote("<msg><header deviceID=\"" + MAC + "\" url=\"volume\" method=\"GET\"><request requestID=\"7\">"
            + "<info type=\"new\"/></request></header></msg>") + "},\"id\":6}";

    @Test
    public void pageSocketCarriesMessagesBothWaysAndReportsItsClose() throws Exception {
        Speaker speaker = new Speaker("Kitchen", MAC);
        speaker.start(8080, 0);
        try {
            AppStart app = AppStart.launch();
            app.htmlReady();
            app.send(CREATE);
            app.send(SEND);
            // Gives the early create and send time to reach the speaker, so the empty check below
            // is meaningful.
            Thread.sleep(500);
            assertTrue("socket created before getDeviceList", speaker.getReceived().isEmpty());

            app.send("{\"method\":\"getDeviceList\",\"params\":{},\"id\":2}");
            app.send(CREATE);
            // The send is repeated inside the wait because the socket may still be opening when a
            // send goes out; the loop ends once the speaker has recorded a message.
            app.waitFor(() -> {
                app.send(SEND);
                Thread.sleep(100);
                return !speaker.getReceived().isEmpty();
            });
            JSONObject received = app.awaitMessage("socketReceive").getJSONObject("params");
            assertEquals(MAC, received.getString("uID"));
            // The speaker's answer is expected to report a volume of 30.
            assertTrue(received.getString("receiveStr").contains("<actualvolume>30</actualvolume>"));

            app.send("{\"method\":\"socketClose\",\"params\":{\"uID\":\"" + MAC + "\"},\"id\":8}");
            assertEquals(MAC, app.awaitMessage("socketClose").getJSONObject("params").getString("uID"));

            app.send(CREATE);
            app.waitFor(() -> {
                app.send(SEND);
                Thread.sleep(100);
                // The message from before the page's close is still in getReceived, so a count
                // above one means the reopened socket delivered a new message.
                return speaker.getReceived().size() > 1;
            });
            // A close started on the speaker side must also reach the page as socketClose.
            speaker.closeConnections();
            assertEquals(MAC, app.awaitMessage("socketClose").getJSONObject("params").getString("uID"));
        } finally {
            speaker.stop();
        }
    }
}
