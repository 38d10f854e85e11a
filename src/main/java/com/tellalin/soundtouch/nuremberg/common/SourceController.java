/*
 * Answers questions about playback sources from the sources object of a JSON hello message:
 * whether a source exists, its display name, and whether next, previous and stop are allowed. Each
 * query looks the source up through getSourceObject. That lookup returns null for the listed
 * special names and for entries that are absent or are not objects. Any JSON error is logged and
 * turns into a null or false result. Nothing is cached; each call reads the stored JSONObject
 * again.
 */
package com.tellalin.soundtouch.nuremberg.common;

import static com.tellalin.soundtouch.nuremberg.common.NuremIds.toNuremId;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logDebugException;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logInfo;

import org.json.JSONObject;

public class SourceController {

    private static final String TAG = toNuremId(SourceController.class.getSimpleName());

    /**
     * Special names get no lookup in getSourceObject, so the other queries return null or false
     * for them.
     */
    public boolean isSpecialSource(String source) {
        return "standby".equals(source) ||
                "airplay".equals(source) ||
                "local".equals(source) ||
                "diagnostics".equals(source) ||
                "invalid_source".equals(source) ||
                "update".equals(source) ||
                "local".equals(source) ||
                "setup".equals(source) ||
                "criticalError".equals(source);

    }

    /**
     * Checks only the raw key, without the special-name filter, so a special name listed in
     * sources still returns true.
     */
    public boolean hasSource(String sourceName) {
        return sources.has(sourceName);
    }

    public String getDisplayName(String source) {
        String out = null;

        try {
            if (source != null) {

                JSONObject sourceObj = getSourceObject(source);
                if (sourceObj != null) {
                    out = sourceObj.getString("sourceName");
                }

            }
        } catch (Exception e) {
            logDebugException(TAG, "getDisplayName(" + source + ")", e);
        }

        return out;
    }

    /**
     * skipPos may be an Integer, where any value of 0 or more enables next, or an object keyed by
     * account with a default entry. Example: {"acct":-1,"default":2} gives false for acct and true
     * for any other account. Any other type, including non-Integer numbers, gives false.
     */
    public boolean isNextEnabled(String source, String account) {
        boolean out = false;

        try {
            if (source != null && getSourceObject(source) != null) {

                JSONObject sourceObj = getSourceObject(source);
                if (sourceObj != null) {
                    // A missing skipPos key throws; the catch below logs it and leaves the result
                    // false.
                    Object skipNext = sourceObj.get("skipPos");

                    if (skipNext instanceof Integer) {
                        out = ((Integer)skipNext >= 0);
                    } else if (skipNext instanceof JSONObject) {
                        JSONObject skipObj = (JSONObject)skipNext;

                        if (skipObj.has(account)) {
                            out = skipObj.getInt(account) >= 0;
                        } else {
                            // A missing default key also throws and leaves the result false.
                            out = skipObj.getInt("default") >= 0;
                        }
                    } else {
                        out = false;
                    }

                }
            }
        } catch (Exception e) {
            logDebugException(TAG, "nextEnabled(" + source + "," + account + ")", e);
        }

        return out;
    }

    /**
     * Same rules as isNextEnabled, read from skipPrevPos.
     */
    public boolean isPrevEnabled(String source, String account) {
        boolean out = false;

        try {
            if (source != null && getSourceObject(source) != null) {

                JSONObject sourceObj = getSourceObject(source);
                if (sourceObj != null) {
                    Object skipPrev = sourceObj.get("skipPrevPos");

                    if (skipPrev instanceof Integer) {
                        out = ((Integer)skipPrev >= 0);
                    } else if (skipPrev instanceof JSONObject) {
                        JSONObject skipObj = (JSONObject)skipPrev;

                        if (skipObj.has(account)) {
                            out = skipObj.getInt(account) >= 0;
                        } else {
                            out = skipObj.getInt("default") >= 0;
                        }

                    } else {
                        out = false;
                    }

                }
            }
        } catch (Exception e) {
            logDebugException(TAG, "prevEnabled(" + source + "," + account + ")", e);
        }

        return out;
    }

    public boolean isStopEnabled(String source) {
        boolean out = false;

        try {
            if (source != null) {

                JSONObject sourceObj = getSourceObject(source);
                if (sourceObj != null) {
                    // A missing stopOverride key throws, which leaves the result false.
                    out = sourceObj.getBoolean("stopOverride");
                }
            }
        } catch (Exception e) {
            logDebugException(TAG, "stopEnabled(" + source + ")", e);
        }

        return out;
    }

    private JSONObject getSourceObject(String sourceStr) {
        JSONObject out = null;

        if (sourceStr != null && !isSpecialSource(sourceStr)) {
            try {
                out = sources.getJSONObject(sourceStr);
            } catch (Exception e) {
                logDebugException(TAG, "get(" + sourceStr + ")", e);
            }
        }

        return out;
    }

    /**
     * Only the hello-message constructor can be called from outside, so sources is always set
     * through it.
     */
    private SourceController() {
    }

    public SourceController(JSONObject helloMessage) {


        try {
            // If the key is missing or helloMessage is null, the catch installs an empty object,
            // so later lookups give null or false and hasSource returns false.
            sources = helloMessage.getJSONObject("sources");
        } catch (Exception e) {
            logInfo(TAG, "Unkown source is here");
            sources = new JSONObject();
            logDebugException(TAG, "SourceController(" + helloMessage + ")", e);
        }
    }

    private JSONObject sources;
}
