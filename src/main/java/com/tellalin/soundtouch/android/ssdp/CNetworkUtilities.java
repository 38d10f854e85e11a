/*
 * Picks the network interface that device discovery should use. listNetworkInterfaces walks every
 * interface reported by java.net.NetworkInterface. It flags the one whose address equals the
 * current Wi-Fi IPv4 address, checked in either byte order, and otherwise flags interfaces whose
 * name starts with "eth". getActiveNetworkInterface then prefers an eth interface while an
 * ethernet network is connected, and falls back to the Wi-Fi match. The Wi-Fi and connectivity
 * system services are fetched once in the constructor, from the application context held by
 * AppContainer.
 */
package com.tellalin.soundtouch.android.ssdp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CNetworkUtilities {
    private static final String LOG_TAG = "GBO-NETWKUTIL";

    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;

    public CNetworkUtilities() {
        wifiManager = (WifiManager) AppContainer.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);

        connectivityManager = (ConnectivityManager) AppContainer.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns null when no interface qualifies or when the listing throws NetworkException; the
     * exception is logged, not rethrown.
     */
    public NetworkInterface getActiveNetworkInterface() {
        NetworkInterface networkInterface = null;

        try {
            List<NetworkInterfaceInfo> interfaces = listNetworkInterfaces();
            NetworkInterfaceInfo matchingInterfaceInfo = null;

            // A connected ethernet interface ends the loop at once, while a Wi-Fi match is only
            // remembered. A later connected ethernet interface therefore still replaces it, and a
            // later Wi-Fi match replaces an earlier one.
            for (NetworkInterfaceInfo interfaceInfo : interfaces) {
                if (interfaceInfo.isEthernet()) {
                    NetworkInfo ethernetConnection = null;

                    // The connectivity check looks at the device's ethernet network state, not at
                    // this particular interface, so when any ethernet network is connected the
                    // first eth-named interface is chosen. From Lollipop on, all networks are
                    // scanned for one of type ethernet; older versions query that type directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        for (Network network : connectivityManager.getAllNetworks()) {
                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                                ethernetConnection = networkInfo;
                                break;
                            }
                        }
                    } else {
                        ethernetConnection = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    }

                    if (ethernetConnection != null) {
                        SoundTouchLogger.logInfo(LOG_TAG, "checking " + interfaceInfo.getNetworkInterface().getDisplayName());

                        if (ethernetConnection.isConnected()) {
                            matchingInterfaceInfo = interfaceInfo;
                            break;
                        }
                    }
                } else if (interfaceInfo.isWifiMatch()){
                    matchingInterfaceInfo = interfaceInfo;
                }
            }
            if (matchingInterfaceInfo != null) {
                networkInterface = matchingInterfaceInfo.getNetworkInterface();

                SoundTouchLogger.logInfo(LOG_TAG, "connected to " + networkInterface.getDisplayName());
            }
        } catch (NetworkException ex) {
            SoundTouchLogger.logDebugException(LOG_TAG, "Exception Getting Network Interface", ex);
        }
        return networkInterface;
    }

    public List<NetworkInterfaceInfo> listNetworkInterfaces() throws NetworkException {
        List<NetworkInterfaceInfo> interfaces = new ArrayList<NetworkInterfaceInfo>();
        InetAddress wifiIpv4Address = null;
        InetAddress wifiIpv4AddressReversed = null;

        // With Wi-Fi disabled both addresses stay null, so no interface gets the Wi-Fi flag.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int wifiIpv4Int = wifiInfo.getIpAddress();

            try {
                byte[] quads = new byte[4];

                quads[0] = (byte) ((wifiIpv4Int >> 0) & 0xFF);
                quads[1] = (byte) ((wifiIpv4Int >> 8) & 0xFF);
                quads[2] = (byte) ((wifiIpv4Int >> 16) & 0xFF);
                quads[3] = (byte) ((wifiIpv4Int >> 24) & 0xFF);

                wifiIpv4Address = InetAddress.getByAddress(quads);
                wifiIpv4AddressReversed = InetAddress.getByAddress(new byte[] { quads[3], quads[2], quads[1], quads[0] });
            } catch (UnknownHostException ex) {
                throw new NetworkException("Could not get the Wifi IP address", ex);
            }
        }

        Enumeration<NetworkInterface> nis = null;

        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            throw new NetworkException("Could not get the network interfaces", ex);
        }

        // getNetworkInterfaces can return null when no interfaces exist; the null check turns that
        // into an empty list.
        while (nis != null && nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            List<InetAddress> inetAddresses = new ArrayList<InetAddress>();
            int flags = 0;

            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();

                if (wifiIpv4Address != null && wifiIpv4AddressReversed != null && (address.equals(wifiIpv4Address)
                        || address.equals(wifiIpv4AddressReversed))) {
                    flags |= NetworkInterfaceInfo.IS_WIFI_MATCH;
                }

                inetAddresses.add(address);
            }

            // The eth name check is skipped for an interface already flagged as the Wi-Fi match,
            // so the two flags never apply together.
            if ((flags & NetworkInterfaceInfo.IS_WIFI_MATCH) != NetworkInterfaceInfo.IS_WIFI_MATCH) {
                if (ni.getName().startsWith("eth")) {
                    flags |= NetworkInterfaceInfo.IS_ETHERNET;
                }
            }

            interfaces.add(new NetworkInterfaceInfo(ni, inetAddresses, flags));
        }

        return interfaces;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public static class NetworkException extends Exception {
        public NetworkException() {
            super();
        }

        public NetworkException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Pairs an interface with its IS_WIFI_MATCH (2) and IS_ETHERNET (4) bits; only the interface
     * and the flags are stored.
     */
    public static class NetworkInterfaceInfo {
        // Bit flags for the flags member of this class.
        private static final int IS_WIFI_MATCH = 1 << 1; // This interface matches the WIFI IP address
        private static final int IS_ETHERNET = 1 << 2; // This interface is an ethernet interface

        // The network interface.
        private NetworkInterface networkInterface;

        // One or more flags.
        private int flags = 0;

        public NetworkInterfaceInfo(NetworkInterface networkInterface, List<InetAddress> inetAddressList, int flags) {
            this.networkInterface = networkInterface;
            this.flags = flags;
        }

        public NetworkInterface getNetworkInterface() {
            return this.networkInterface;
        }

        public boolean isEthernet() {
            return (this.flags & IS_ETHERNET) == IS_ETHERNET;
        }

        public boolean isWifiMatch() {
            return (this.flags & IS_WIFI_MATCH) == IS_WIFI_MATCH;
        }
    }
}
