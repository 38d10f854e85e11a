/*
 * Models one request to the device and its reply: a URL path, an optional XML body, a response
 * element filled in later, and send and receive timestamps whose difference is the round-trip
 * time. A message with no body is sent as a GET and one with a body as a POST. The reply is
 * matched back to the same object, which then gets its response and receivedTime set. The static
 * constants are shared instances, so each send of one of them overwrites its timestamps and
 * response.
 */
package com.tellalin.soundtouch.nuremberg.common;

import org.w3c.dom.Element;

import java.util.Objects;

public class SoundTouchMessage {

    /**
     * Milliseconds from System.currentTimeMillis(), set when the request is written; 0 until then.
     */
    public long sentTime = 0;
    /**
     * Stays 0 until a matched reply sets it, so once sentTime is set getRoundTripTime() is
     * negative until the reply arrives.
     */
    public long receivedTime = 0;

    private SoundTouchMessage() {
    }

    public SoundTouchMessage(String path) {
        this(path, null);
    }

    public SoundTouchMessage(String path, String message) {
        this.path = path;
        this.body = message;
        this.response = null;
    }

    public void setResponse(Element response) {
        this.response = response;
    }

    /**
     * Example: sentTime 1000 and receivedTime 1250 give 250 ms; both still 0 give 0.
     */
    public long getRoundTripTime() {
        return receivedTime - sentTime;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other instanceof SoundTouchMessage) {
            SoundTouchMessage that = (SoundTouchMessage) other;

            if (this.path != null && !this.path.equals(that.path)) {
                return false;
            }

            if (this.body != null && !this.body.equals(that.body)) {
                return false;
            }

            // Two null bodies match. Response and timestamps take no part in equality, which
            // agrees with hashCode hashing only path and body.
            if (this.body == null && that.body != null) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, body);
    }

    @Override
    public String toString() {
        return new StringBuilder().append(" { ")
                .append("Path=")
                .append(path == null ? "NULL" : path)
                .append(", ")
                .append("Message=")
                .append(body == null ? "NULL" : body)
                .append(", ")
                .append("Response=")
                .append(response == null ? "NULL" : response)
                .append(" } ")
                .toString();
    }

    public String path;

    public String body;

    public Element response;

    /**
     * Bodyless constants go out as GET requests for the named path.
     */
    public static final SoundTouchMessage INFO = new SoundTouchMessage("info");
    public static final SoundTouchMessage NOW_PLAYING = new SoundTouchMessage("now_playing");
    public static final SoundTouchMessage VOLUME = new SoundTouchMessage("volume");
    public static final SoundTouchMessage PRESETS = new SoundTouchMessage("presets");

    /**
     * Each key comes as a press and release pair, posted to the key path with the XML as body.
     */
    public static final SoundTouchMessage KEY_PLAY_PRESS = new SoundTouchMessage("key", "<key state=\"press\" sender=\"Gabbo\">PLAY</key>");
    public static final SoundTouchMessage KEY_PLAY_RELEASE = new SoundTouchMessage("key", "<key state=\"release\" sender=\"Gabbo\">PLAY</key>");
    public static final SoundTouchMessage KEY_PAUSE_PRESS = new SoundTouchMessage("key", "<key state=\"press\" sender=\"Gabbo\">PAUSE</key>");
    public static final SoundTouchMessage KEY_PAUSE_RELEASE = new SoundTouchMessage("key", "<key state=\"release\" sender=\"Gabbo\">PAUSE</key>");
    public static final SoundTouchMessage KEY_NEXT_PRESS = new SoundTouchMessage("key", "<key state=\"press\" sender=\"Gabbo\">NEXT_TRACK</key>");
    public static final SoundTouchMessage KEY_NEXT_RELEASE = new SoundTouchMessage("key", "<key state=\"release\" sender=\"Gabbo\">NEXT_TRACK</key>");
    public static final SoundTouchMessage KEY_PREV_PRESS = new SoundTouchMessage("key", "<key state=\"press\" sender=\"Gabbo\">PREV_TRACK</key>");
    public static final SoundTouchMessage KEY_PREV_RELEASE = new SoundTouchMessage("key", "<key state=\"release\" sender=\"Gabbo\">PREV_TRACK</key>");
    public static final SoundTouchMessage KEY_POWER_PRESS = new SoundTouchMessage("key", "<key state=\"press\" sender=\"Gabbo\">POWER</key>");
    public static final SoundTouchMessage KEY_POWER_RELEASE = new SoundTouchMessage("key", "<key state=\"release\" sender=\"Gabbo\">POWER</key>");
}
