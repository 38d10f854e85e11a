/*
 * Prefixes a tag after deleting its lowercase letters, e.g. "Ab1c" becomes "NUREM-A1".
 */
package com.tellalin.soundtouch.nuremberg.common;

public class NuremIds {
    public static final String toNuremId(String tag) {
        return "NUREM-" + tag.replaceAll("[a-z]", "");
    }
}
