/*
 * Static helpers copy values from DOM elements of device XML responses into a caller's
 * DeviceState. parseNowPlaying and parsePresets both end with updatePresetCurrent. That method
 * compares the now-playing content item's serialized XML with each of the six preset items to find
 * which preset is playing. Each parsed content item keeps a copy of its element as XML text with
 * the whitespace between tags removed, so this comparison is a plain string match.
 */
package com.tellalin.soundtouch.nuremberg;

import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseParser {
    private static final String TAG = NuremIds.toNuremId("ResponseParser");

    /**
     * Serializes the node with the default identity Transformer. On any failure it prints the
     * stack trace and returns null, and callers then store a null xml.
     */
    private static String nodeToString(Node node) {
        String result = null;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult streamResult = new StreamResult(new StringWriter());
            DOMSource domSource = new DOMSource(node);
            transformer.transform(domSource, streamResult);
            result = streamResult.getWriter().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads only the first ContentItem found below root. With none present it returns an empty
     * item rather than null, so callers always get an object.
     */
    private static DeviceState.ContentItem parseContentItem(Element root) {
        DeviceState.ContentItem contentItem = new DeviceState.ContentItem();
        NodeList nodes = root.getElementsByTagName("ContentItem");
        if (nodes == null || nodes.getLength() < 1) return contentItem;
        Node node = nodes.item(0);
        if (node == null) {
            return contentItem;
        }
        NamedNodeMap map = node.getAttributes();
        Node source = map.getNamedItem("source");
        if (source != null) {
            contentItem.source = source.getNodeValue();
        }
        Node type = map.getNamedItem("type");
        if (type != null) {
            contentItem.type = type.getNodeValue();
        }
        Node location = map.getNamedItem("location");
        if (location != null) {
            contentItem.location = location.getNodeValue();
        }
        Node sourceAccount = map.getNamedItem("sourceAccount");
        if (sourceAccount != null) {
            contentItem.sourceAccount = sourceAccount.getNodeValue();
        }
        Node isPresetable = map.getNamedItem("isPresetable");
        if (isPresetable != null) {
            // Boolean.valueOf gives true only for the text "true" in any letter case; any other
            // value gives false.
            contentItem.isPresetable = Boolean.valueOf(isPresetable.getNodeValue());
        }
        String contentXml = nodeToString(node);
        // For example, "<ContentItem a=\"x\">\n  <itemName>X</itemName>\n</ContentItem>" becomes
        // "<ContentItem a=\"x\"><itemName>X</itemName></ContentItem>", so differences in
        // indentation do not affect the preset comparison.
        contentItem.xml = contentXml != null ? contentXml.replaceAll("\n", "").replaceAll(">\\s+<", "><").trim() : null;
        return contentItem;
    }

    /**
     * Returns the text of the first matching descendant, or null when there is none.
     */
    private static String getElementText(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        if (list.getLength() > 0) {
            return list.item(0).getTextContent();
        }
        return null;
    }

    /**
     * getAttribute returns an empty string, not null, when deviceID is missing.
     */
    public static void parseDevice(Element res, DeviceState state) {
        state.device.id = res.getAttribute("deviceID");
        state.device.name = getElementText(res, "name");
        state.device.type = getElementText(res, "type");
    }

    public static void parseNowPlaying(Element res, DeviceState state, LanguageTranslator translator) {
        // Lowercased so that it matches lowercase source ids such as "aux" that other code
        // compares against; a missing attribute gives "".
        state.source.id = res.getAttribute("source").toLowerCase();
        state.source.streamType = getElementText(res, "streamType");
        // Whether a playStatus element is present decides between filling every now-playing field
        // and clearing them all.
        if (res.getElementsByTagName("playStatus").getLength() > 0) {
            state.nowPlaying.contentItem = parseContentItem(res);
            state.nowPlaying.itemName = getElementText(res, "itemName");
            state.nowPlaying.track = getElementText(res, "track");
            state.nowPlaying.artist = getElementText(res, "artist");
            if (state.nowPlaying.artist != null) {
                state.nowPlaying.artist = translator.translate(state.nowPlaying.artist, true);
            }
            state.nowPlaying.playState = getElementText(res, "playStatus");
            state.nowPlaying.art = getElementText(res, "art");
            state.nowPlaying.stationLocation = getElementText(res, "stationLocation");
        } else {
            state.nowPlaying.itemName = null;
            state.nowPlaying.track = null;
            state.nowPlaying.artist = null;
            state.nowPlaying.playState = "INVALID_PLAY_STATUS";
            state.nowPlaying.art = null;
            state.nowPlaying.stationLocation = null;
            state.nowPlaying.contentItem = null;
        }
        updatePresetCurrent(state);
    }

    public static void parsePresets(Element res, DeviceState state, LanguageTranslator translator) {
        // Six slots are used, one for each preset. Preset ids 1 to 6 map to indexes 0 to 5, and
        // slots that get no preset stay null.
        DeviceState.ContentItem[] contentItems = new DeviceState.ContentItem[6];
        String[] names = new String[6];
        NodeList nodes = res.getElementsByTagName("preset");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            // A non-numeric id throws NumberFormatException, and an id outside 1 to 6 throws
            // ArrayIndexOutOfBoundsException on the store below.
            int presetId = Integer.parseInt(node.getAttribute("id"));
            String itemName = getElementText(node, "itemName");
            DeviceState.ContentItem contentItem = parseContentItem(node);
            contentItems[presetId - 1] = contentItem;
            if (itemName != null) {
                names[presetId - 1] = translator.translate(itemName, true);
            }
        }
        state.presets.names = names;
        state.presets.contentItems = contentItems;
        updatePresetCurrent(state);
    }

    public static void parseVolume(Element res, DeviceState state) {
        // A missing actualvolume element passes null to parseInt, which throws
        // NumberFormatException.
        state.device.volume = Integer.parseInt(getElementText(res, "actualvolume"));
    }


    /**
     * Needs presets.contentItems to hold at least six entries. -1 means no preset matches. If the
     * now-playing XML equals the item at index 2, current becomes 3, and when more than one slot
     * matches, the last one wins.
     */
    private static void updatePresetCurrent(DeviceState state) {
        state.presets.current = -1;
        SoundTouchLogger.logInfo(TAG,": " + state.nowPlaying.contentItem);
        if (state.nowPlaying.contentItem != null && state.nowPlaying.contentItem.xml != null
                && !state.nowPlaying.contentItem.xml.isEmpty()) {
            for (int i = 0; i < 6; i++) {
                if (state.presets.contentItems[i] != null && state.nowPlaying.contentItem.xml.equals(state.presets.contentItems[i].xml)) {
                    state.presets.current = (i + 1);
                }
            }
        }
    }
}
