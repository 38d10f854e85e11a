/*
 * Maps source names reported by the device to enum values carrying a main and an alternate
 * drawable id. fromName looks the name up in a static map and falls back to SOURCE_DEFAULT for any
 * name not listed. Callers then read getIcon or getAltIcon.
 */
package com.tellalin.soundtouch.nuremberg.common;

import java.util.HashMap;
import java.util.Map;

public enum SourceType {
    /**
     * SOURCE_DEFAULT and SOURCE_INVALID share the name invalid_source but differ in alternate
     * icon; fromName can return only one of them for that name.
     */
    SOURCE_DEFAULT("invalid_source", LauncherIcons.ic_launcher, LauncherIcons.ic_launcher),
    SOURCE_STORED_MUSIC("stored_music", DrawableIds.source_stored_music, DrawableIds.alt_stored_music),
    SOURCE_INTERNET_RADIO("internet_radio", DrawableIds.source_internet_radio, DrawableIds.alt_internet_radio),
    SOURCE_SPOTIFY("spotify", DrawableIds.source_spotify, DrawableIds.alt_spotify),
    SOURCE_PANDORA("pandora", DrawableIds.source_pandora, DrawableIds.alt_pandora),
    SOURCE_DEEZER("deezer", DrawableIds.source_deezer, DrawableIds.alt_deezer),
    SOURCE_IHEART("iheart", DrawableIds.source_iheart, DrawableIds.alt_iheart),
    SOURCE_SIRIUSXM("siriusxm", DrawableIds.source_siriusxm, DrawableIds.alt_siriusxm),
    SOURCE_BLUETOOTH("bluetooth", DrawableIds.source_bluetooth, DrawableIds.alt_bluetooth),
    SOURCE_AUX("aux", DrawableIds.source_aux, DrawableIds.alt_aux),
    SOURCE_AMAZON("amazon", DrawableIds.source_amazon, DrawableIds.alt_amazon),
    SOURCE_AIRPLAY("airplay", DrawableIds.source_airplay, DrawableIds.alt_airplay),
    SOURCE_QPLAY("qplay", DrawableIds.source_qplay, DrawableIds.alt_qplay),
    SOURCE_UPDATE("update", LauncherIcons.ic_launcher, DrawableIds.soundtouch),
    SOURCE_NOTIFICATION("notification", LauncherIcons.ic_launcher, DrawableIds.alt_notifcation),
    SOURCE_LOCAL_MUSIC("local_music", LauncherIcons.ic_launcher, DrawableIds.alt_local_music),
    SOURCE_INVALID("invalid_source", LauncherIcons.ic_launcher, DrawableIds.soundtouch),
    SOURCE_STANDBY("standby", LauncherIcons.ic_launcher, DrawableIds.soundtouch);

    public Integer getIcon() {
        return icon;
    }

    /**
     * HashMap allows a null key lookup, so a null name returns SOURCE_DEFAULT rather than
     * throwing.
     */
    public static SourceType fromName(String name) {

        SourceType type = sourceByName.get(name);

        return type != null ? type : SOURCE_DEFAULT;
    }

    public Integer getAltIcon() {
        return altIcon;
    }

    private SourceType(String name, Integer icon, Integer altIcon) {
        this.icon = icon;
        this.altIcon = altIcon;
    }

    private Integer icon;
    private Integer altIcon;

    /**
     * Built in an instance initializer of an anonymous HashMap subclass; enum constants are
     * created before this static field, so none of the values put here are null.
     */
    private static Map<String, SourceType> sourceByName = new HashMap<String, SourceType>() {
        {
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
            // Replaces the earlier invalid_source entry, so fromName("invalid_source") returns
            // SOURCE_INVALID and SOURCE_DEFAULT is reached only as the fallback.
            put("invalid_source", SOURCE_INVALID);
            put("standby", SOURCE_STANDBY);
        }
    };
}
