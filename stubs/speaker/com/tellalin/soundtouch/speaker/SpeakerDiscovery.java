/*
 * Stand-in for the discovery side of a SoundTouch speaker (a device), for the tests and the start command.
 * Loopback only: joined to the SSDP group 239.255.255.250:1900 on the loopback interface, it answers
 * M-SEARCH for MediaRenderer:1 as the speaker (USN uuid:BO5EBO5E-F00D-F00D-FEED-<MAC>) and for
 * MediaServer:1 as a SoundTouch music server, announces itself with ssdp:alive and leaves with
 * ssdp:byebye; it registers _soundtouch._tcp.local. with a MAC= text record over jmDNS on 127.0.0.1.
 * Speaker.java is its WebSocket/HTTP side.
 */
package com.tellalin.soundtouch.speaker;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class SpeakerDiscovery implements Closeable {
    public static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    public static final String MUSIC_SERVER = "Bose-Software/5.40 UPnP/1.1 SoundTouch Music Server/2.0";
    private static final String SERVICE_TYPE = "_soundtouch._tcp.local.";

    public final String mac;
    public final String serverUuid;
    private final String name;
    private final int port;
    private final int serverPort;
    private final int maxAge;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
    private MulticastSocket groupSocket;
    private MulticastSocket sendSocket;
    private JmDNS jmdns;
    private volatile boolean present;

    /**
     * @param mac        the 12 hex digits of the speaker's MAC (its uID in the app)
     * @param name       the speaker's name (the jmDNS service name)
     * @param port       the speaker's HTTP port, in LOCATION and the jmDNS record
     * @param serverPort the music server's port in its LOCATION (0: no music server)
     * @param maxAge     CACHE-CONTROL max-age in seconds
     */
    public SpeakerDiscovery(String mac, String name, int port, int serverPort, int maxAge) {
        this.mac = mac;
        this.name = name;
        this.port = port;
        this.serverPort = serverPort;
        this.maxAge = maxAge;
        this.serverUuid = "4d696e69-444c-164e-9d41-" + mac.toLowerCase();
    }

    /** Joins the group on the loopback interface, answers M-SEARCH, sends ssdp:alive and registers with jmDNS. */
    public void start() throws IOException {
        NetworkInterface lo = NetworkInterface.getByInetAddress(loopback);
        groupSocket = new MulticastSocket(group);
        groupSocket.setNetworkInterface(lo);
        groupSocket.joinGroup(group, lo);
        sendSocket = new MulticastSocket(new InetSocketAddress(loopback, 0));
        sendSocket.setNetworkInterface(lo);
        present = true;
        Thread reader = new Thread(this::answer, "speaker-ssdp-" + mac);
        reader.setDaemon(true);
        reader.start();
        notify(RENDERER, "ssdp:alive");
        if (serverPort > 0) {
            notify(SERVER, "ssdp:alive");
        }
        // jmDNS is bound to the loopback address here, so only this host sees the record, whereas
        // a real speaker announces itself on its own network.
        jmdns = JmDNS.create(loopback, "soundtouch-" + mac);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, port, 0, 0, Collections.singletonMap("MAC", mac)));
    }

    /** Leaves the network: ssdp:byebye for the renderer (and server), no more answers, jmDNS record withdrawn. */
    public void byebye() throws IOException {
        present = false;
        notify(RENDERER, "ssdp:byebye");
        if (serverPort > 0) {
            notify(SERVER, "ssdp:byebye");
        }
        jmdns.unregisterAllServices();
    }

    /** Goes silent without a byebye (as when powered off): sockets and jmDNS closed. */
    @Override
    public void close() throws IOException {
        present = false;
        if (groupSocket != null) {
            groupSocket.close();
        }
        if (sendSocket != null) {
            sendSocket.close();
        }
        if (jmdns != null) {
            final JmDNS closing = jmdns;
            // jmDNS sends its goodbyes at once; the rest of its shutdown takes seconds
            new Thread(() -> {
                try {
                    closing.close();
                } catch (IOException ignored) {
                }
            }).start();
        }
    }

    private void answer() {
        byte[] buf = new byte[1024];
        while (!groupSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                groupSocket.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength());
                // only loopback peers are answered
                if (!present || !msg.startsWith("M-SEARCH") || !packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String st = header(msg, "ST");
                if (RENDERER.equals(st)) {
                    send(reply(RENDERER, rendererUsn(), location(), "Linux UPnP/1.0 Bose SoundTouch"), packet.getSocketAddress());
                } else if (SERVER.equals(st) && serverPort > 0) {
                    send(reply(SERVER, serverUsn(), serverLocation(), MUSIC_SERVER), packet.getSocketAddress());
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private String reply(String st, String usn, String location, String server) {
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + maxAge + "\r\nEXT:\r\nLOCATION: " + location
                + "\r\nSERVER: " + server + "\r\nST: " + st + "\r\nUSN: " + usn + "\r\n\r\n";
    }

    private void notify(String nt, String nts) throws IOException {
        boolean renderer = RENDERER.equals(nt);
        String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + nt + "\r\nNTS: " + nts
                + "\r\nUSN: " + (renderer ? rendererUsn() : serverUsn()) + "\r\n";
        if (nts.equals("ssdp:alive")) {
            msg += "CACHE-CONTROL: max-age=" + maxAge + "\r\nLOCATION: " + (renderer ? location() : serverLocation())
                    + "\r\nSERVER: " + (renderer ? "Linux UPnP/1.0 Bose SoundTouch" : MUSIC_SERVER) + "\r\n";
        }
        byte[] data = (msg + "\r\n").getBytes();
        sendSocket.send(new DatagramPacket(data, data.length, group));
    }

    private void send(String msg, SocketAddress to) throws IOException {
        byte[] data = msg.getBytes();
        sendSocket.send(new DatagramPacket(data, data.length, to));
    }

    private String rendererUsn() {
        return "uuid:BO5EBO5E-F00D-F00D-FEED-" + mac + "::" + RENDERER;
    }

    private String serverUsn() {
        return "uuid:" + serverUuid + "::" + SERVER;
    }

    private String location() {
        return "http://127.0.0.1:" + port + "/XD/BO5EBO5E-F00D-F00D-FEED-" + mac + ".xml";
    }

    private String serverLocation() {
        return "http://127.0.0.1:" + serverPort + "/dms/" + serverUuid + ".xml";
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
