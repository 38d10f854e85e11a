package com.tellalin.soundtouch.android.ssdp;

import static org.junit.Assert.assertEquals;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.android.main.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** What SsdpClient takes from replies on its socket: the uID from USN, max-age, and a server's ip:port from LOCATION. */
@RunWith(RobolectricTestRunner.class)
public class SsdpClientTest {
    /**
     * The ST value decides whether a reply describes a renderer or a music server.
     */
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private DatagramSocket peer;
    private AppStart app;

    @Before
    public void startDiscovery() throws Exception {
        DiscoveryTest.wifiOnLoopback(true);
        SoundTouchDevice.clearDevices();
        ServerRegistry.close();
        app = AppStart.launch();
        // Getting the service opens its socket, so no reply is sent before the app can receive it.
        AppContainer.getInstance().getSsdpService(); // the socket on 1900 is open before the replies come
        // Port 0 lets the system pick any free port for the sending socket.
        peer = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    @After
    public void stopDiscovery() {
        AppContainer.getInstance().getUpdater().stopDeviceDiscovery();
        peer.close();
    }

    /** Answers the app's M-SEARCH on 127.0.0.1:1900 as a device would. */
    private void reply(String st, String usn, String cacheControl, String location, String server) throws Exception {
        // Headers end with CRLF and a blank line ends the reply.
        byte[] data = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: " + cacheControl + "\r\nLOCATION: " + location
                + "\r\nSERVER: " + server + "\r\nST: " + st + "\r\nUSN: " + usn + "\r\n\r\n").getBytes();
        peer.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900)));
    }

    private void renderer(String usn, String cacheControl) throws Exception {
        // Every renderer reply uses the same LOCATION and SERVER headers, so only the USN and
        // CACHE-CONTROL vary between tests.
        reply(RENDERER, usn, cacheControl, "http://127.0.0.1:8090/XD/d.xml", "Linux UPnP/1.0 Bose SoundTouch");
    }

    private void server(String uuid, String location) throws Exception {
        // The USN takes the form uuid:<uuid>::<ST>, with a max-age of 1800.
        reply(SERVER, "uuid:" + uuid + "::" + SERVER, "max-age=1800", location,
                "Bose-Software/5.40 UPnP/1.1 SoundTouch Music Server/2.0");
    }

    private static List<String> rows(List<String[]> list) {
        List<String> rows = new ArrayList<>();
        for (String[] row : list) {
            // Each row becomes "id@address" and the rows are sorted, so one list comparison checks
            // both columns.
            rows.add(row[0] + "@" + row[1]);
        }
        java.util.Collections.sort(rows);
        return rows;
    }

    /** Sends a good renderer reply last and waits for it: the replies before it have been read by then. */
    private void barrier(String mac) throws Exception {
        // A well-formed renderer reply; once its id is listed, the replies sent before it have
        // been handled.
        renderer("uuid:BO5EBO5E-F00D-F00D-FEED-" + mac + "::" + RENDERER, "max-age=1800");
        app.waitFor(() -> rows(SoundTouchDevice.getDeviceList()).contains(mac + "@127.0.0.1"));
    }

    @Test
    public void rendererUidIsTheUsnAfterAKnownSoundTouchPrefix() throws Exception {
        // Of these six replies only the first is kept, with the last 12 characters of its uuid as
        // uID. The others have an unknown prefix, no ::ST suffix, a urn: scheme, max-age=0, or a
        // CACHE-CONTROL without max-age, and none of them appears.
        renderer("uuid:FEEDBO5E-5AFE-F00D-FEED-112233445566::" + RENDERER, "max-age=1800");
        renderer("uuid:12345678-0000-0000-0000-AABBCCDDEEF0::" + RENDERER, "max-age=1800");
        renderer("uuid:BO5EBO5E-F00D-F00D-FEED-AABBCCDDEEF1", "max-age=1800");
        renderer("urn:BO5EBO5E-F00D-F00D-FEED-AABBCCDDEEF2::" + RENDERER, "max-age=1800");
        renderer("uuid:BO5EBO5E-F00D-F00D-FEED-AABBCCDDEEF3::" + RENDERER, "max-age=0");
        renderer("uuid:BO5EBO5E-F00D-F00D-FEED-AABBCCDDEEF4::" + RENDERER, "no-cache");
        barrier("A0B1C2D3E4F5");

        assertEquals(List.of("112233445566@127.0.0.1", "A0B1C2D3E4F5@127.0.0.1"), rows(SoundTouchDevice.getDeviceList()));
    }

    @Test
    public void musicServerIsKeptUnderItsUpperCaseUuidWithTheIpAndPortOfItsLocation() throws Exception {
        // Kept as the upper-cased uuid with the ip:port of its LOCATION; the second reply, whose
        // LOCATION is localhost with no port, must not be listed.
        server("4d696e69-444c-164e-9d41-00aabbccddee", "http://127.0.0.1:8085/dms/d.xml");
        server("4d696e69-444c-164e-9d41-00aabbccddef", "http://localhost/dms/d.xml");
        barrier("A0B1C2D3E4F5");

        assertEquals(List.of("4D696E69-444C-164E-9D41-00AABBCCDDEE@127.0.0.1:8085"), rows(ServerRegistry.getServerList()));
    }
}
