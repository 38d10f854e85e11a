package com.tellalin.soundtouch.nuremberg.common;

/**
 * Constants used by Nuremberg Service
 */
public class NurembergConstants
{
    public static final String PREFERENCES = "prefs_nuremberg";

    /**
     * Removes lowercase ASCII letters only; digits, capitals and other characters stay. For
     * example, tag("PlayButton") returns "NUREM-PB". A null tag throws.
     */
    public static final String tag(@SuppressWarnings("HardCodedStringLiteral") String tag) {
        // Always true, so the unshortened branch is never taken.
        final boolean shorten = true;
        return shorten ? ("NUREM-" + tag.replaceAll("[a-z]", "")) : tag;
    }

    // paths used for receiving complication data from the phone
    public static final String PATH_DATA_ART = "/art";
    public static final String PATH_DEVICE_UPDATE = "/device";
    public static final String PATH_DEVICE_DISCONNECT = "/disconnect";
    public static final String PATH_VISIBLE = "/visible";
    public static final String PATH_HIDDEN = "/hidden";
    public static final String PATH_PREV = "/prev";
    public static final String PATH_NEXT = "/next";
    public static final String PATH_RECENT = "/recent";
    public static final String PATH_PLAY = "/play";
    public static final String PATH_PAUSE = "/pause";
    public static final String PATH_VOLUME = "/volume";
    public static final String PATH_POWER = "/power";
    public static final String PATH_PRESET = "/preset";
    public static final String PATH_LOG_LEVEL = "/loggingLevel";
    public static final String PATH_AUTH_SERVER = "/authServer";

    // the key holding the complication data within the DataMap
    public static final String KEY_DATA_ART = "art";

    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_PATH = "path";

    // Intents used for notifying the service when the device has been selected or disconnected
    // Also used in the update notification to signal that a complication has received new data
    // from the phone
    public static final String ACTION_DATA_SELECTED_DEVICE = "com.tellalin.soundtouch.DATA_SELECTED_DEVICE";
    public static final String ACTION_DATA_FEATURE_LIST    = "com.tellalin.soundtouch.DATA_FEATURE_LIST";
    public static final String ACTION_UPDATE               = "com.tellalin.soundtouch.UPDATE";
    public static final String ACTION_ENABLE_NOTIFICATION  = "com.tellalin.soundtouch.ENABLE_NOTIFICATION";
    public static final String ACTION_DISCONNECTED         = "com.tellalin.soundtouch.DISCONNECTED";

    // notification intent filter for getting updated artwork
    public static final String ACTION_ART_UPDATE = "com.tellalin.soundtouch.ART_UPDATE";

    public static final String ACTION_HANDLE_LOGLEVEL_CHANGE = "com.tellalin.soundtouch.HANDLE_LOGLEVEL_CHANGE";
    public static final String ACTION_HANDLE_AUTHSERVER_CHANGE = "com.tellalin.soundtouch.HANDLE_AUTHSERVER_CHANGE";

    // some known, shared constants
    public static final String KEY_SELECTED_DEVICE  = "selectedDevice";
    public static final String KEY_HIDE_NOTIFICATION = "notification";
    public static final String KEY_SOURCE_DATA = "sourceData";
    public static final String KEY_STATE = "state";
    public static final String KEY_ART_URL = "artUrl";
    public static final String KEY_ART_FILE = "artFile";
    public static final String KEY_ART_FILE_COMPLICATION = "artFileComp";

    /**
     * Equal to SoundTouchConstants.LOG_LEVEL_OFF, so this default leaves logging disabled.
     */
    public static final String DEEPLINK_LOGLEVEL_DEF_VALUE = "0";

    // the current state of the device
    public static final String EXTRA_STATE = "state";
    /**
     * Holds the same level strings as SoundTouchConstants: "0" is off, and "1".."5" map to ERROR
     * through ALL in CLogging.getLogbackLevel().
     */
    public static final String EXTRA_LOG_LEVEL = "loggingLevel";
    public static final String EXTRA_AUTH_SERVER = "authServer";
    public static final String EXTRA_DISABLE_UPDATES = "disableUpdates";

    // base names used for the logback log files
    public static final String LOGBACK_SHARED_SERVICE_NAME = "SharedService";

    /**
     * CLogging.configureLogback() compares against this exact value to choose the smaller watch
     * log limits.
     */
    public static final String LOGBACK_WATCH_NAME = "Watch";

    // most verbose logging level (maps to logback Level.ALL)
    public static final String LOGBACK_DEBUG_BUILD_LEVEL = "5";
}
