package com.tellalin.soundtouch.android.ssdp;

import com.tellalin.soundtouch.android.ssdp.SsdpConstants.NotifyType;

import java.net.DatagramPacket;

/**
 * Classifies SSDP datagrams by start line, by NT and NTS headers, or by raw body text.
 */
public class SsdpMessages
{

    /**
     * Checks if the received packet is a response to a M-Search message.
     *
     * @param msg The packet we need to check.
     * @return True if the packet is a response to a M-Search message; false otherwise.
     */
    public static boolean isHttpReply(DatagramPacket msg)
    {
        final String firstLine = SsdpParser.getPacketFirstLine(msg);
        // Only this exact start line matches; the comparison is case-sensitive.
        if ("HTTP/1.1 200 OK".equals(firstLine))
        {
            return true;
        }

        return false;
    }

    /**
     * Checks if the NT header of the received packet denotes a Media Renderer device
     *
     * @param msg The packet we check.
     * @return True if the message was sent by a Media Renderer; false otherwise.
     */
    public static boolean isMediaRenderer(DatagramPacket msg)
    {
        final String nt = SsdpParser.getPacketHeader(msg, "NT");
        if ("urn:schemas-upnp-org:device:MediaRenderer:1".equals(nt))
        {
            return true;
        }

        return false;
    }
    
    /**
     * Classifies by substring, and never returns null. The fixed server signature wins. Otherwise
     * any text containing MediaServer:1 is a server byebye or ignored, and everything else,
     * unrelated devices included, counts as a renderer hello.
     */
    public static NotifyType getNotifyType(String msg)
    {
        NotifyType type = null;

        if (msg.contains("Bose-Software/5.40 UPnP/1.1 SoundTouch Music Server/2.0"))
        {
            // Its a 200 OK response from MusicServer
            type = NotifyType.HELLO_FROM_ST_SERVER;
        }

        else
        {
            if (msg.contains("MediaServer:1"))
            {
                if (msg.contains("ssdp:byebye")) type = NotifyType.BYEBYE_FROM_SERVER;
                else
                    type = NotifyType.DEVICE_NONE;
            }
            else
                type = NotifyType.HELLO_FROM_RENDERER;
        }

        return type;
    }

    /**
     * Checks if the received packet is a NOTIFY message
     *
     * @param msg The packet we check.
     * @return True if the message is a NOTIFY message; false otherwise.
     */

    public static boolean isNotify(DatagramPacket msg)
    {
        final String firstLine = SsdpParser.getPacketFirstLine(msg);
        if ("NOTIFY * HTTP/1.1".equals(firstLine))
        {
            return true;
        }

        return false;
    }

    /**
     * Case-sensitive exact match; a missing NTS header gives false.
     */
    public static boolean isAlive(DatagramPacket msg)
    {

        final String nts = SsdpParser.getPacketHeader(msg, "NTS");

        if ("ssdp:alive".equals(nts))
        {
            return true;
        }

        return false;
    }

    public static boolean isByeBye(DatagramPacket msg)
    {

        final String nts = SsdpParser.getPacketHeader(msg, "NTS");

        if ("ssdp:byebye".equals(nts))
        {
            return true;
        }

        return false;
    }
}
