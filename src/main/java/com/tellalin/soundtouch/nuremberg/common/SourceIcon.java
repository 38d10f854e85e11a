/*
 * Maps source name strings to constants that each carry that name plus a primary and an alternate
 * image resource ID. A static name-to-constant map lets callers look up a constant by name, and
 * any name it lacks falls back to SOURCE_DEFAULT.
 */
package com.tellalin.soundtouch.nuremberg.common;

import com.tellalin.soundtouch.R;
import java.util.HashMap;
import java.util.Map;

public enum SourceIcon {

    /**
     * SOURCE_DEFAULT and SOURCE_INVALID share the name "invalid_source", but only SOURCE_INVALID
     * is reached by looking up that name.
     */
    SOURCE_DEFAULT("invalid_source", R.mipmap.ic_launcher, R.mipmap.ic_launcher),
    SOURCE_STORED_MUSIC("stored_music", R.drawable.source_stored_music, R.drawable.alt_stored_music),
    SOURCE_INTERNET_RADIO("internet_radio", R.drawable.source_internet_radio, R.drawable.alt_internet_radio),
    SOURCE_SPOTIFY("spotify", R.drawable.source_spotify, R.drawable.alt_spotify),
    SOURCE_PANDORA("pandora", R.drawable.source_pandora, R.drawable.alt_pandora),
    SOURCE_DEEZER("deezer", R.drawable.source_deezer, R.drawable.alt_deezer),
    SOURCE_IHEART("iheart", R.drawable.source_iheart, R.drawable.alt_iheart),
    SOURCE_SIRIUSXM("siriusxm", R.drawable.source_siriusxm, R.drawable.alt_siriusxm),
    SOURCE_BLUETOOTH("bluetooth", R.drawable.source_bluetooth, R.drawable.alt_bluetooth),
    SOURCE_AUX("aux", R.drawable.source_aux, R.drawable.alt_aux),
    SOURCE_AMAZON("amazon", R.drawable.source_amazon, R.drawable.alt_amazon),
    SOURCE_AIRPLAY("airplay", R.drawable.source_airplay, R.drawable.alt_airplay),
    SOURCE_QPLAY("qplay", R.drawable.source_qplay, R.drawable.alt_airplay),
    SOURCE_UPDATE("update", R.mipmap.ic_launcher, R.drawable.soundtouch),
    SOURCE_NOTIFICATION("notification", R.mipmap.ic_launcher, R.drawable.alt_notifcation),
    SOURCE_LOCAL_MUSIC("local_music", R.mipmap.ic_launcher, R.drawable.alt_local_music),
    SOURCE_INVALID("invalid_source", R.mipmap.ic_launcher, R.drawable.soundtouch),
    SOURCE_STANDBY("standby", R.mipmap.ic_launcher, R.drawable.soundtouch);

    /**
     * Keys are written out by hand rather than read from getSourceName(), so a new constant needs
     * its own put here or lookups of its name return SOURCE_DEFAULT; the map is filled during enum
     * static initialization, after every constant exists.
     */
    private static Map<String, SourceIcon> sourceIconMap = new HashMap<String, SourceIcon>(){{
        put("invalid_source", SOURCE_DEFAULT);
        put("stored_music", SOURCE_STORED_MUSIC);
        put("internet_radio", SOURCE_INTERNET_RADIO);
        put("spotify", SOURCE_SPOTIFY);
        put("pandora", SOURCE_PANDORA);
        put("deezer", SOURCE_DEEZER);
        put("iheart", SOURCE_IHEART);
        put("siriusxm", SOURCE_SIRIUSXM);
        put("bluetooth", SOURCE_BLUETOOTH);
        put("aux", SOURCE_AUX);
        put("amazon", SOURCE_AMAZON);
        put("airplay", SOURCE_AIRPLAY);
        put("qplay", SOURCE_QPLAY);
        put("update", SOURCE_UPDATE);
        put("notification", SOURCE_NOTIFICATION);
        put("local_music", SOURCE_LOCAL_MUSIC);
        // A repeated key replaces the earlier entry, so looking up "invalid_source" returns
        // SOURCE_INVALID, not SOURCE_DEFAULT.
        put("invalid_source", SOURCE_INVALID);
        put("standby", SOURCE_STANDBY);
    }};

    private String sourceName;
    private Integer drawableID;
    private Integer altDrawableID;

    SourceIcon(String sourceName, Integer drawableID, Integer altDrawableID) {
        this.sourceName = sourceName;
        this.drawableID = drawableID;
        this.altDrawableID = altDrawableID;
    }

    /**
     * The result is never null: "spotify" gives SOURCE_SPOTIFY, while an unregistered name such as
     * "radio", or null (no null key is stored), gives SOURCE_DEFAULT.
     */
    public static SourceIcon getSourceIconBySourceName(String sourceName) {
        SourceIcon source = sourceIconMap.get(sourceName);
        if (source == null) {
            source = SOURCE_DEFAULT;
        }
        return source;
    }

    public String getSourceName() {
        return this.sourceName;
    }
    /**
     * Several constants, such as SOURCE_UPDATE and SOURCE_STANDBY, use the launcher icon as
     * primary and differ only in the alternate ID.
     */
    public Integer getDrawableID() { return this.drawableID; }
    public Integer getAltDrawableID() { return this.altDrawableID; }
}
