/*
 * Stand-in for a SoundTouch speaker (a device), for the tests and the start command; 127.0.0.1 only.
 * WebSocket part (protocol "gabbo"): answers the app's <msg> requests (info, now_playing, volume, presets;
 * POST key, volume, select) from its own state, changes that state on POSTs and pushes <updates> as the
 * speaker does. HTTP part: serves the album art PNG at /art.png. SpeakerDiscovery does SSDP and mDNS.
 */
package com.tellalin.soundtouch.speaker;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Keeps all its state in memory from fixed starting values: three presets stored and the first of
 * them playing at volume 30. A real speaker keeps its presets across restarts.
 */
public class Speaker {
    /** A playable item: what a preset stores and what the speaker plays. */
    public static class Item {
        public final String source, type, location, account, name;

        public Item(String source, String type, String location, String account, String name) {
            this.source = source; this.type = type; this.location = location; this.account = account; this.name = name;
        }

        String xml() {
            return "<ContentItem source=\"" + esc(source) + "\" type=\"" + esc(type) + "\" location=\"" + esc(location)
                    + "\" sourceAccount=\"" + esc(account) + "\" isPresetable=\"true\"><itemName>" + esc(name)
                    + "</itemName></ContentItem>";
        }
    }

    public final String name;
    public final String mac;
    private static final int ART_SIZE = 600;
    /** False makes the speaker ignore pings, as a hung speaker whose connection is still up. */
    public volatile boolean answerPings = true;
    private final Item[] presets = new Item[6];
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final byte[] art;
    private Item playing;
    private Item lastPlayed;
    private String playStatus = "PLAY_STATE";
    private int track = 1;
    private int volume = 30;
    private WebSocketServer ws;
    private HttpServer http;

    public Speaker(String name, String mac) throws IOException {
        this.name = name;
        this.mac = mac;
        presets[0] = new Item("INTERNET_RADIO", "stationurl", "/v1/playback/station/s24861", "", "Jazz Radio");
        presets[1] = new Item("STORED_MUSIC", "album", "9$1$2", "d09708a1-5953-44bc-a413-7d516e04b819/0", "Blue Album");
        presets[2] = new Item("INTERNET_RADIO", "stationurl", "/v1/playback/station/s17077", "", "News Talk");
        playing = presets[0];
        lastPlayed = playing;
        BufferedImage img = new BufferedImage(ART_SIZE, ART_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, ART_SIZE, ART_SIZE / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        art = out.toByteArray();
    }

    /** Starts the WebSocket server on wsPort and the art server on httpPort (0: any free port), both on 127.0.0.1. */
    public void start(int wsPort, int httpPort) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/art.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, art.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(art);
            }
        });
        http.start();
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        // "gabbo", as the now-playing service asks; the page's sockets ask for no sub-protocol
        List<IProtocol> protocols = java.util.Arrays.asList(new Protocol("gabbo"), new Protocol(""));
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort),
                Collections.singletonList(new Draft_6455(Collections.emptyList(), protocols))) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onError(WebSocket conn, Exception ex) {
                if (conn == null) { failure[0] = ex; started.countDown(); } // the server itself failed, e.g. the port is taken
            }
            @Override public void onStart() { started.countDown(); }
            @Override public void onMessage(WebSocket conn, String text) { handle(conn, text); }
            @Override public void onWebsocketPing(WebSocket conn, Framedata f) {
                if (answerPings) super.onWebsocketPing(conn, f);
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        if (!started.await(5, TimeUnit.SECONDS) || failure[0] != null) {
            http.stop(0);
            throw new IOException("speaker WebSocket did not start on port " + wsPort, failure[0]);
        }
    }

    public void stop() throws InterruptedException {
        if (ws != null) ws.stop(1000);
        if (http != null) http.stop(0);
        ws = null;
        http = null;
    }

    /** Closes the open WebSocket connections from the speaker's side with a close frame. */
    public void closeConnections() {
        for (WebSocket conn : ws.getConnections()) conn.close();
    }

    /** Resets the open connections (no close frame), as a speaker that lost its network. */
    public void dropConnections() throws IOException {
        for (WebSocket conn : ws.getConnections()) {
            ((SocketChannel) ((WebSocketImpl) conn).getChannel()).setOption(StandardSocketOptions.SO_LINGER, 0);
            conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "lost");
        }
    }

    public String getArtUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/art.png";
    }

    public List<String> getReceived() { return received; }
    public synchronized String getSource() { return playing == null ? "STANDBY" : playing.source; }

    private void handle(WebSocket conn, String text) {
        received.add(text);
        Element msg;
        try {
            // a request body may carry the serialized ContentItem with its own XML declaration
            String clean = text.replaceAll("<\\?xml[^>]*\\?>", "");
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            msg = f.newDocumentBuilder().parse(new InputSource(new StringReader(clean))).getDocumentElement();
        } catch (Exception e) {
            return; // not a gabbo message
        }
        if (!"msg".equals(msg.getTagName())) return;
        Element header = (Element) msg.getElementsByTagName("header").item(0);
        Element request = (Element) msg.getElementsByTagName("request").item(0);
        Element body = (Element) msg.getElementsByTagName("body").item(0);
        String url = header.getAttribute("url");
        String method = header.getAttribute("method");
        Element content = null;
        if (body != null) {
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) { content = (Element) n; break; }
            }
        }
        String answer;
        String update = null;
        synchronized (this) {
            if ("GET".equals(method)) {
                answer = get(url);
            } else if ("key".equals(url) && content != null) {
                update = key(content.getAttribute("state"), content.getTextContent().trim());
                answer = "<status>/key</status>";
            } else if ("volume".equals(url) && content != null) {
                update = volume(Integer.parseInt(content.getTextContent().trim()));
                answer = "<status>/volume</status>";
            } else if ("select".equals(url) && content != null && "ContentItem".equals(content.getTagName())) {
                update = play(new Item(content.getAttribute("source"), content.getAttribute("type"),
                        content.getAttribute("location"), content.getAttribute("sourceAccount"), text(content, "itemName")));
                answer = "<status>/select</status>";
            } else {
                answer = null;
            }
        }
        if (answer == null) {
            answer = "<errors deviceID=\"" + mac + "\"><error value=\"404\" name=\"HTTP_STATUS_NOT_FOUND\" severity=\"Unknown\">"
                    + esc(url) + "</error></errors>";
        }
        conn.send("<msg><header deviceID=\"" + mac + "\" url=\"" + esc(url) + "\" method=\"" + esc(method)
                + "\"><request requestID=\"" + esc(request.getAttribute("requestID")) + "\"><info type=\"new\"/></request></header><body>"
                + answer + "</body></msg>");
        if (update != null) push(update);
    }

    private String get(String url) {
        switch (url) {
            case "info":
                return "<info deviceID=\"" + mac + "\"><name>" + esc(name) + "</name><type>SoundTouch 20</type>"
                        + "<networkInfo type=\"SCM\"><macAddress>" + mac + "</macAddress><ipAddress>127.0.0.1</ipAddress></networkInfo></info>";
            case "now_playing":
                return nowPlaying();
            case "volume":
                return volumeXml();
            case "presets":
                return presetsXml();
            default:
                return null;
        }
    }

    /**
     * Track and artist are made up ("Track N", "The Band"), and every item gets the same art URL
     * from this speaker. A real speaker reports the playing source's own track data and artwork.
     */
    private String nowPlaying() {
        if (playing == null) {
            return "<nowPlaying deviceID=\"" + mac + "\" source=\"STANDBY\"><ContentItem source=\"STANDBY\" isPresetable=\"true\"/></nowPlaying>";
        }
        boolean radio = "INTERNET_RADIO".equals(playing.source);
        return "<nowPlaying deviceID=\"" + mac + "\" source=\"" + esc(playing.source) + "\" sourceAccount=\"" + esc(playing.account) + "\">"
                + playing.xml() + "<track>" + (radio ? "" : "Track " + track) + "</track><artist>"
                + (radio ? "" : "The Band") + "</artist><album>" + (radio ? "" : esc(playing.name)) + "</album>"
                + (radio ? "<stationName>" + esc(playing.name) + "</stationName>" : "")
                + "<art artImageStatus=\"IMAGE_PRESENT\">" + getArtUrl() + "</art><playStatus>" + playStatus + "</playStatus>"
                + "<streamType>" + (radio ? "RADIO_STREAMING" : "TRACK_ONDEMAND") + "</streamType>"
                + (radio ? "<stationLocation>Internet</stationLocation>" : "") + "</nowPlaying>";
    }

    /**
     * Mute is always reported off and never changes, whereas a real speaker can be muted, for
     * example with the MUTE key.
     */
    private String volumeXml() {
        return "<volume deviceID=\"" + mac + "\"><targetvolume>" + volume + "</targetvolume><actualvolume>" + volume
                + "</actualvolume><muteenabled>false</muteenabled></volume>";
    }

    private String presetsXml() {
        StringBuilder sb = new StringBuilder("<presets>");
        for (int i = 0; i < 6; i++) {
            if (presets[i] != null) {
                sb.append("<preset id=\"").append(i + 1).append("\">").append(presets[i].xml()).append("</preset>");
            }
        }
        return sb.append("</presets>").toString();
    }

    /** A key as the app sends it; the speaker acts on release. Returns the update to push. */
    private String key(String state, String key) {
        if (!"release".equals(state)) return null;
        if ("POWER".equals(key)) {
            return playing == null ? play(lastPlayed) : standby();
        }
        if (playing == null) return null;
        // Only these four keys and POWER do anything. A real speaker also takes keys such as MUTE,
        // VOLUME_UP and PRESET_1 to PRESET_6, which are ignored here.
        switch (key) {
            case "PLAY": playStatus = "PLAY_STATE"; break;
            case "PAUSE": playStatus = "PAUSE_STATE"; break;
            case "NEXT_TRACK": track++; break;
            case "PREV_TRACK": track = Math.max(1, track - 1); break;
            default: return null;
        }
        return nowPlayingUpdated();
    }

    private String volume(int value) {
        volume = Math.max(0, Math.min(100, value));
        return "<volumeUpdated>" + volumeXml() + "</volumeUpdated>";
    }

    /** Stores a preset (id 1-6) as the speaker's preset buttons do, and pushes presetsUpdated. */
    public void storePreset(int id, Item item) {
        synchronized (this) {
            presets[id - 1] = item;
        }
        push("<presetsUpdated>" + presetsXml() + "</presetsUpdated>");
    }

    /** Presses and releases a key on the speaker itself, pushing what changed. */
    public void press(String key) {
        String update;
        synchronized (this) {
            update = key("release", key);
        }
        if (update != null) push(update);
    }

    /** Sets the volume with the speaker's own buttons, pushing volumeUpdated. */
    public void setVolume(int value) {
        String update;
        synchronized (this) {
            update = volume(value);
        }
        push(update);
    }

    private String play(Item item) {
        playing = item;
        lastPlayed = item;
        playStatus = "PLAY_STATE";
        track = 1;
        return nowPlayingUpdated();
    }

    private String standby() {
        playing = null;
        return nowPlayingUpdated();
    }

    private String nowPlayingUpdated() {
        return "<nowPlayingUpdated>" + nowPlaying() + "</nowPlayingUpdated>";
    }

    private void push(String update) {
        String text = "<updates deviceID=\"" + mac + "\">" + update + "</updates>";
        for (WebSocket conn : ws.getConnections()) {
            if (conn.isOpen()) conn.send(text);
        }
    }

    private static String text(Element root, String tag) {
        Node n = root.getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
