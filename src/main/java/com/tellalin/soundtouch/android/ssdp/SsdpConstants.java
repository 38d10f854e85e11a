/*
 * Shared SSDP constants: the multicast group address as four raw bytes, and the NotifyType
 * enumeration.
 */
package com.tellalin.soundtouch.android.ssdp;

public class SsdpConstants {
    public static final byte[] MULTICAST_GROUP_ADDRESS = { (byte) 0xEF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFA };


    public static enum NotifyType {HELLO_FROM_RENDERER, HELLO_FROM_ST_SERVER, BYEBYE_FROM_SERVER, DEVICE_NONE};
}
