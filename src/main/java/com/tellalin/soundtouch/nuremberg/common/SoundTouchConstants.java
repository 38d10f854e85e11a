/*
 * Holds string and number constants shared by the SoundTouch code: source ids, play states,
 * logging limits, XML key and volume message bodies, ports and request path segments. The strings
 * are matched elsewhere with String.equals, so case and spacing matter.
 */
package com.tellalin.soundtouch.nuremberg.common;

/**
 * Defines constants used for server interaction
 */
public class SoundTouchConstants
{
    public static final String STATUS_IMAGE_PRESENT = "IMAGE_PRESENT";

    public static final String SOURCE_AIRPLAY         = "airplay";
    public static final String SOURCE_AMAZON          = "amazon";
    public static final String SOURCE_DEEZER          = "deezer";
    public static final String SOURCE_STANDBY         = "standby";
    public static final String SOURCE_PANDORA         = "pandora";
    public static final String SOURCE_QPLAY           = "qplay";
    public static final String SOURCE_SPOTIFY         = "spotify";
    public static final String SOURCE_UPDATE          = "update";
    public static final String SOURCE_SETUP           = "setup";
    public static final String SOURCE_DIAGNOSTICS     = "diagnostics";
    public static final String SOURCE_SIRIUSXM        = "siriusxm";
    public static final String SOURCE_LOCAL_MUSIC     = "local_music";
    public static final String SOURCE_CRITICAL_ERROR  = "criticalError";
    public static final String SOURCE_IHEART          = "iheart";
    public static final String SOURCE_BLUETOOTH       = "bluetooth";
    /**
     * Differs from SOURCE_BLUETOOTH only in case, and String.equals treats the two as different
     * ids.
     */
    public static final String SOURCE_BLUETOOTH_IN    = "BLUETOOTH";
    public static final String SOURCE_LOCAL           = "local";
    public static final String SOURCE_AUX             = "aux";
    /**
     * Not equal to SOURCE_AUX, so the aux check in PlayButtonController does not match this id.
     */
    public static final String SOURCE_AUX_IN          = "AUX IN";
    public static final String SOURCE_NOTIFICATION    = "notification";
    public static final String SOURCE_STORED_MUSIC    = "stored_music";
    public static final String SOURCE_INTERNET_RADIO  = "internet_radio";

    public static final String SOURCE_INVALID         = "invalid_source";

    // device play state
    public static final String STATE_INVALID = "INVALID_PLAY_STATUS";
    public static final String STATE_BUFFERING = "BUFFERING_STATE";
    public static final String STATE_STOP = "STOP_STATE";
    public static final String STATE_PAUSE = "PAUSE_STATE";
    /**
     * PlayButtonController.onClick writes STATE_PAUSE or STATE_PLAY into its local play state
     * right after a click, before any device update confirms it.
     */
    public static final String STATE_PLAY = "PLAY_STATE";

    // logging levels defined for use in logback build and user selected logging
    public static final String LOG_LEVEL_OFF = "0";

    // size of the log file
    public static final String LOG_FILE_MAX_SIZE = "10MB";
    /**
     * CLogging uses this instead of LOG_FILE_MAX_SIZE when the log base name is the watch name;
     * logback's size-based trigger parses the text.
     */
    public static final String LOG_FILE_MAX_SIZE_WATCH = "5MB";

    // number of rollover log files
    public static final int LOG_FILE_MIN_INDEX = 1;
    /**
     * With a minimum index of 1 and a maximum of 3, the fixed-window policy keeps the active file
     * plus .1 to .3. That is up to four files of about 10MB each.
     */
    public static final int LOG_FILE_MAX_INDEX = 3;
    /**
     * For the watch the window is .1 only: the active file plus one rolled file, about 10MB in
     * total at 5MB each.
     */
    public static final int LOG_FILE_MAX_INDEX_WATCH = 1;

    // directory where the log files will be written
    public static final String LOG_FILE_DIRECTORY = "SoundTouchLogs";

    // format of the logged events
    public static final String LOG_ENCODER_PATTERN =  "%d{MMM d HH:mm:ss.SSS} [%thread] %-5level %logger{35} - %msg%n";

    // base name used for all log files
    public static final String LOG_FILE_NAME = "SoundTouchLog";

    // name used to reference instance
    public static final String LOG_INSTANCE_NAME = "STLog";

    /**
     * Format template: String.format(MESSAGE_VOLUME, 35) yields <volume>35</volume>. MIN_VOLUME
     * and MAX_VOLUME below give the 0 to 100 range.
     */
    public static final String MESSAGE_VOLUME = "<volume>%d</volume>";

    /**
     * Each key has a press body and a release body that differ only in the state attribute; the
     * key name is the element text.
     */
    public static final String MESSAGE_PLAY_PRESS = "<key state=\"press\" sender=\"Gabbo\">PLAY</key>";
    public static final String MESSAGE_PLAY_RELEASE = "<key state=\"release\" sender=\"Gabbo\">PLAY</key>";
    public static final String MESSAGE_PAUSE_PRESS = "<key state=\"press\" sender=\"Gabbo\">PAUSE</key>";
    public static final String MESSAGE_PAUSE_RELEASE = "<key state=\"release\" sender=\"Gabbo\">PAUSE</key>";
    public static final String MESSAGE_NEXT_PRESS =    "<key state=\"press\" sender=\"Gabbo\">NEXT_TRACK</key>";
    public static final String MESSAGE_NEXT_RELEASE =    "<key state=\"release\" sender=\"Gabbo\">NEXT_TRACK</key>";
    public static final String MESSAGE_PREV_PRESS =    "<key state=\"press\" sender=\"Gabbo\">PREV_TRACK</key>";
    public static final String MESSAGE_PREV_RELEASE =    "<key state=\"release\" sender=\"Gabbo\">PREV_TRACK</key>";
    public static final String MESSAGE_POWER_PRESS =    "<key state=\"press\" sender=\"Gabbo\">POWER</key>";
    public static final String MESSAGE_POWER_RELEASE =    "<key state=\"release\" sender=\"Gabbo\">POWER</key>";

    public static final int MIN_VOLUME = 0;
    public static final int MAX_VOLUME = 100;

    // default port for Web Socket interface
    public static final int WS_PORT = 8080;

    /**
     * HTTP port, separate from the Web Socket port of 8080.
     */
    public static final int HTTP_PORT = 8090;

    /**
     * Bare path segments without a leading slash, unlike the slash-prefixed paths in
     * NurembergConstants.
     */
    public static final String PATH_INFO    = "info";
    public static final String PATH_VOLUME  = "volume";
    public static final String PATH_PRESETS = "presets";
    public static final String PATH_NOW_PLAYING = "now_playing";
    public static final String PATH_KEY = "key";
    public static final String PATH_SELECT = "select";
    public static final String PATH_UPDATES = "updates";
}
