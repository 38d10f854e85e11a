/*
 * Checks two static helpers against hand-written SSDP datagrams: header lookup in SsdpParser and
 * message classification in SsdpMessages. The tests share no state. Each one feeds raw strings, or
 * packets built by the packet helper, straight into the static methods and asserts the answer. The
 * helper places the text in a larger buffer, so the parsers must respect the packet length rather
 * than the array size.
 */
package com.tellalin.soundtouch.android.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellalin.soundtouch.android.ssdp.SsdpConstants.NotifyType;

import org.junit.Test;

import java.net.DatagramPacket;

/** How SsdpParser reads headers and SsdpMessages classifies what arrives on the SSDP socket. */
public class SsdpParsingTest {
    /**
     * SERVER header value that getNotifyType is expected to accept as the music server. The other
     * media-server reply in the last test differs only in this header, so the two outcomes depend
     * on it.
     */
    private static final String MUSIC_SERVER = "Bose-Software/5.40 UPnP/1.1 SoundTouch Music Server/2.0";

    /**
     * Copies the text into a 1024-byte buffer whose tail stays zero. A parser that read the whole
     * array instead of the first data.length bytes would see trailing zero characters. Text longer
     * than 1024 bytes makes arraycopy throw.
     */
    private static DatagramPacket packet(String text) {
        byte[] buffer = new byte[1024];
        byte[] data = text.getBytes();
        System.arraycopy(data, 0, buffer, 0, data.length);
        return new DatagramPacket(buffer, data.length);
    }

    @Test
    public void headersAreFoundByCaseInsensitiveNameUpToTheFirstLineWithoutColon() {
        // The empty line after Cache-Control does not end the search, because Location after it is
        // still found. The line "garbage line", which has no colon, does end it, so USN behind it
        // is not returned.
        String reply = "HTTP/1.1 200 OK\r\nCache-Control:  max-age=1800 \r\n\r\nLocation: http://127.0.0.1:8090/d.xml\r\n"
                + "garbage line\r\nUSN: uuid:x::y\r\n";

        // An upper-case name matched against a mixed-case header shows that name matching ignores
        // case. The two leading spaces and the trailing space around the value are expected to be
        // trimmed.
        assertEquals("max-age=1800", SsdpParser.getHeaderValue(reply, "CACHE-CONTROL"));
        assertEquals("http://127.0.0.1:8090/d.xml", SsdpParser.getHeaderValue(reply, "LOCATION"));
        assertNull("after a line without a colon", SsdpParser.getHeaderValue(reply, "USN"));
        assertNull("the first line is not a header", SsdpParser.getHeaderValue("ST: x\r\n", "ST"));
        assertNull(SsdpParser.getHeaderValue(reply, "NT"));
        // the packet's bytes past its length are not read
        assertNull(SsdpParser.getPacketHeader(new DatagramPacket("HTTP/1.1 200 OK\r\nNT: x".getBytes(), 17), "NT"));
    }

    @Test
    public void packetsAreClassifiedByFirstLineAndNtNtsHeaders() {
        // One packet for each case: a search reply, an alive notice, a byebye notice, and a search
        // request that must not pass as a reply.
        DatagramPacket reply = packet("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n");
        DatagramPacket alive = packet("NOTIFY * HTTP/1.1\r\nNT: urn:schemas-upnp-org:device:MediaRenderer:1\r\nNTS: ssdp:alive\r\n\r\n");
        DatagramPacket bye = packet("NOTIFY * HTTP/1.1\r\nNT: urn:schemas-upnp-org:device:MediaServer:1\r\nNTS: ssdp:byebye\r\n\r\n");
        DatagramPacket search = packet("M-SEARCH * HTTP/1.1\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n");

        assertTrue(SsdpMessages.isHttpReply(reply));
        assertFalse(SsdpMessages.isHttpReply(search));
        assertTrue(SsdpMessages.isNotify(alive));
        assertFalse(SsdpMessages.isNotify(reply));
        assertTrue(SsdpMessages.isMediaRenderer(alive));
        assertFalse("ST is no NT", SsdpMessages.isMediaRenderer(reply));
        // The byebye packet is a NOTIFY but names a MediaServer in NT, so it is not counted as a
        // renderer.
        assertFalse(SsdpMessages.isMediaRenderer(bye));
        assertTrue(SsdpMessages.isAlive(alive));
        assertFalse(SsdpMessages.isByeBye(alive));
        assertTrue(SsdpMessages.isByeBye(bye));
        assertFalse(SsdpMessages.isAlive(reply));
    }

    @Test
    public void notifyTypeTellsTheMusicServerFromRenderersAndOtherServers() {
        // A reply whose ST is MediaServer counts as the music server only with the MUSIC_SERVER
        // SERVER value. The same ST with another SERVER value gives DEVICE_NONE.
        assertEquals(NotifyType.HELLO_FROM_ST_SERVER,
                SsdpMessages.getNotifyType("HTTP/1.1 200 OK\r\nSERVER: " + MUSIC_SERVER + "\r\nST: urn:schemas-upnp-org:device:MediaServer:1"));
        assertEquals(NotifyType.BYEBYE_FROM_SERVER,
                SsdpMessages.getNotifyType("NOTIFY * HTTP/1.1\r\nNT: urn:schemas-upnp-org:device:MediaServer:1\r\nNTS: ssdp:byebye"));
        assertEquals("another media server", NotifyType.DEVICE_NONE,
                SsdpMessages.getNotifyType("HTTP/1.1 200 OK\r\nSERVER: Linux UPnP/1.0 MiniDLNA\r\nST: urn:schemas-upnp-org:device:MediaServer:1"));
        // A renderer reply needs no SERVER header at all to be classed as HELLO_FROM_RENDERER.
        assertEquals(NotifyType.HELLO_FROM_RENDERER,
                SsdpMessages.getNotifyType("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1"));
    }
}
