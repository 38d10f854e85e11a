/*
 * Reads header values and the first line out of SSDP messages given as strings or as received
 * datagrams.
 */
package com.tellalin.soundtouch.android.ssdp;

import java.net.DatagramPacket;
import java.util.Scanner;

public class SsdpParser {

    /**
     * Skips the first line, then looks for the first line whose trimmed key equals header,
     * ignoring case, and returns the trimmed text after that line's first colon; "ST: urn:x" gives
     * "urn:x". Blank lines are skipped, a line with no colon ends the search, and null means the
     * header was not found.
     */
    public static String getHeaderValue(String response, String header) {
        String strLine = "";
        int position = 0;
        Scanner scanner = new Scanner(response);
        strLine = scanner.nextLine(); //skip first line

        String val = null;

        while (scanner.hasNextLine()) {
            strLine = scanner.nextLine();

            // Skip empty lines
            if (strLine.isEmpty()) {
                continue;
            }
            position = strLine.indexOf(':');
            if (position == -1) {
                break;
            }
            String key = strLine.substring(0, position);
            key = key.trim();

            if (header.equalsIgnoreCase(key)) {
                position = strLine.indexOf(':');
                val = strLine.substring(position + 1);
                val = val.trim();
                break;
            }
        }
        return val;
    }

    public static String getPacketHeader(DatagramPacket packet, String header) {
        // Only the received length of the buffer is decoded, so bytes left over from a larger
        // earlier packet are not parsed.
        return getHeaderValue(new String(packet.getData(), 0, packet.getLength()), header);
    }

    public static String getFirstLine(String response) {
        Scanner scanner = new Scanner(response);
        return scanner.nextLine();
    }

    public static String getPacketFirstLine(DatagramPacket packet) {
        return getFirstLine(new String(packet.getData()));
    }
}
