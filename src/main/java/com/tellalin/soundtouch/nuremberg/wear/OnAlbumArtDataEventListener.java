package com.tellalin.soundtouch.nuremberg.wear;

import java.io.File;
import java.util.Map;

/**
 * Receives all album art files for artUrl, keyed by art type, once they have all arrived.
 */
interface OnAlbumArtDataEventListener {
    /**
     * Method is called when all the data required has been transmitted
     */
    void onAlbumArtDataEventComplete(String artUrl, Map<AlbumArtDataEventRunnable.AlbumArtType, File> albumArtFiles);
}
