/*
 * Builds the text of an SSDP M-SEARCH request to the multicast group, with MX fixed at 3 and the
 * given extra headers appended verbatim before the closing CRLF pair.
 */
package com.tellalin.soundtouch.android.ssdp;

public class SearchRequest {

    private int mx = 3;
    private String extraHeaders;

    public SearchRequest(String customHeaders) {
        extraHeaders = customHeaders;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append("M-SEARCH * HTTP/1.1\r\n");
        buff.append("Host:239.255.255.250:1900\r\n");
        buff.append("Man:\"ssdp:discover\"\r\n");

        buff.append("MX").append(":").append(mx).append("\r\n");

        buff.append(extraHeaders);

        buff.append("\r\n");
        buff.append("\r\n");

        return buff.toString();
    }
}
