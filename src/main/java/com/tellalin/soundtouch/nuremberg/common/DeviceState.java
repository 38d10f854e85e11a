/*
 * Holds a snapshot of a device's status, split into device, now-playing, preset, source and
 * translation sections, each a mutable object created along with the state. copy overwrites the
 * sections field by field from another state. clone builds a new state and fills it through copy,
 * so content items and preset entries end up shared by both states rather than duplicated.
 * getSummary and getTitle pick display strings from these sections in a fixed priority order, and
 * isPlaying and isBuffering test the raw play-state string.
 */
package com.tellalin.soundtouch.nuremberg.common;

import java.io.Serializable;

/**
 * State of a Nuremberg device.
 */
public class DeviceState implements Serializable {

    public class DeviceInfo implements Serializable {
        public String id;
        public String name;
        public String type;
        public int volume;
    }

    public class NowPlayingInfo implements Serializable {
        public String playState;
        public String itemName;
        public String artist;
        public String track;
        public String art;
        public String stationLocation;
        public ContentItem contentItem;
    }

    /**
     * Both arrays start with six empty slots; copy writes into these slots and never replaces the
     * arrays.
     */
    public class PresetInfo implements Serializable {
        public String[] names;
        public ContentItem[] contentItems;
        public int current;

        public PresetInfo() {
            names = new String[6];
            contentItems = new ContentItem[6];
        }
    }

    public static class ContentItem implements Serializable {
        public String xml;
        public String location;
        public String source;
        public String sourceAccount;
        public boolean isPresetable;
        public String type;
    }

    public class SourceInfo implements Serializable {
        public String id;
        public String name;
        public String streamType;
        public boolean isPlayable;
        public boolean nextEnabled;
        public boolean prevEnabled;
        public boolean stopEnabled;
    }

    public class TranslationInfo implements Serializable {
        public String trans_NotSet;
    }

    public DeviceInfo device = new DeviceInfo();
    public NowPlayingInfo nowPlaying = new NowPlayingInfo();
    public PresetInfo presets = new PresetInfo();
    public SourceInfo source = new SourceInfo();
    public TranslationInfo translations = new TranslationInfo();

    /**
     * Precondition: the source preset arrays hold at most six entries, since arraycopy writes into
     * this state's six-slot arrays and would throw past that; shorter or null source arrays leave
     * the remaining slots as they were.
     */
    public void copy(DeviceState deviceState) {
        device.id = deviceState.device.id;
        device.name = deviceState.device.name;
        device.type = deviceState.device.type;
        device.volume = deviceState.device.volume;

        nowPlaying.playState = deviceState.nowPlaying.playState;
        nowPlaying.itemName = deviceState.nowPlaying.itemName;
        nowPlaying.track = deviceState.nowPlaying.track;
        nowPlaying.artist = deviceState.nowPlaying.artist;
        nowPlaying.art = deviceState.nowPlaying.art;
        nowPlaying.stationLocation = deviceState.nowPlaying.stationLocation;
        // Assigns the reference, so both states point at the same ContentItem afterwards.
        nowPlaying.contentItem = deviceState.nowPlaying.contentItem;

        presets.current = deviceState.presets.current;
        if(deviceState.presets.names != null) {
            System.arraycopy(deviceState.presets.names, 0, presets.names, 0, deviceState.presets.names.length);
        }
        if(deviceState.presets.contentItems != null) {
            System.arraycopy(deviceState.presets.contentItems, 0, presets.contentItems, 0, deviceState.presets.contentItems.length);
        }

        source.id = deviceState.source.id;
        source.name = deviceState.source.name;
        source.streamType = deviceState.source.streamType;
        source.isPlayable = deviceState.source.isPlayable;
        source.nextEnabled = deviceState.source.nextEnabled;
        source.prevEnabled = deviceState.source.prevEnabled;
        source.stopEnabled = deviceState.source.stopEnabled;

        translations.trans_NotSet = deviceState.translations.trans_NotSet;

    }

    /**
     * @return an artist name or a station name or source (additional info)
     */
    public String getSummary() {
        String summary;
        // Priority, worked through: an artist "A" wins outright. With no artist, a station
        // location is shown only while playState is set and is not INVALID_PLAY_STATUS. After
        // that, AUX IN yields the device type, BLUETOOTH yields the item name, and anything else
        // yields the source name, which may be null.
        if ((nowPlaying.artist != null && !nowPlaying.artist.isEmpty())) {
            summary = nowPlaying.artist;
        } else if ((nowPlaying.stationLocation != null && !nowPlaying.stationLocation.isEmpty()) &&
                nowPlaying.playState != null && !nowPlaying.playState.equals("INVALID_PLAY_STATUS")) {
            summary = nowPlaying.stationLocation;
        } else if (source.name != null && source.name.equals("AUX IN")) {
            summary = device.type;
        } else if (source.name != null && source.name.equals("BLUETOOTH")) {
            summary = nowPlaying.itemName;
        } else {
            summary = source.name;
        }

        return summary;
    }

    /**
     * @return the track name or station name (main info)
     */
    public String getTitle() {
        String title;

        if (nowPlaying.track != null && !nowPlaying.track.isEmpty()) {
            title = nowPlaying.track;
        } else if (nowPlaying.itemName != null && (source.name != null && !source.name.equals("BLUETOOTH"))) {
            title = nowPlaying.itemName;
        } else if (source.name != null && source.name.equals("BLUETOOTH")) {
            title = source.name;
        } else {
            title = device.name;
        }

        return title;
    }

    public boolean isBuffering() {
        return "BUFFERING_STATE".equals(nowPlaying.playState);
    }

    public boolean isPlaying() {
        return "PLAY_STATE".equals(nowPlaying.playState);
    }

    /**
     * Builds a fresh state through copy rather than Object.clone, so the result shares its content
     * items with this one.
     */
    @Override
    public DeviceState clone() {
        DeviceState state = new DeviceState();
        state.copy(this);

        return state;
    }
}
