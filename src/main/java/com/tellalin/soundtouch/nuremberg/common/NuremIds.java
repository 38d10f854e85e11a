package com.tellalin.soundtouch.nuremberg.common;

public class NuremIds {
    public static final String toNuremId(String deviceUuid) {
        return "NUREM-" + deviceUuid.replaceAll("[a-z]", "");
    }
}
