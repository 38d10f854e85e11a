/*
 * Finds SoundTouch speakers over multicast DNS by browsing the _soundtouch._tcp.local. service
 * type with JmDNS. schedulePeriodicRefresh registers the device listener with SoundTouchDevice and
 * schedules a timer task named "JMDNS"; that task's thread rebuilds the JmDNS instance through
 * startJmDns. The service listener installed there adds and removes entries in the
 * SoundTouchDevice registry, keyed by the MAC taken from the TXT record. stopDiscovery cancels the
 * timer and stopJmDns closes the current instance; SoundTouchService calls them in that order.
 */
package com.tellalin.soundtouch.android.ssdp;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.android.main.MainActivityHelper;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.IOException;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import java.util.TimerTask;

public class JmDnsDiscovery {
    private static final String LOG_TAG = "GBO-JMDNS";

    private MulticastNetwork network;
    private JmDNS jmDnsInstance;
    private ServiceListener serviceListener;
    /**
     * Static, so it is shared by every instance: a second schedulePeriodicRefresh is ignored until
     * stopDiscovery clears the flag.
     */
    private static boolean running = false;

    public JmDnsDiscovery() throws IOException {
        SoundTouchLogger.logWarning(LOG_TAG, "* CJmDns::CJmDns *");
        network = AppContainer.getInstance().getSsdpService();
    }

    /**
     * Reads the TXT record as text and takes the 12 characters after "MAC=", or after "mac=" if
     * the upper-case key is absent; "MAC=0123456789AB" yields "0123456789AB". Returns null when
     * the record is missing or empty, or has neither key.
     */
    private String extractMac(ServiceInfo serviceInfo) {
        String mac = null;

        if (serviceInfo != null) {
            byte[] props = serviceInfo.getTextBytes();

            if (props != null && props.length > 0) {
                String propertyString = new String(props);

                int idx = propertyString.indexOf("MAC=");
                if (idx >= 0) {
                    mac = propertyString.substring(idx + 4, idx + 4 + 12);
                } else {
                    idx = propertyString.indexOf("mac=");
                    if (idx >= 0) {
                        mac = propertyString.substring(idx + 4, idx + 4 + 12);
                    }
                }
            }
        }
        return mac;
    }

    public void stopDiscovery() {
        running = false;
        TimerManager.cancelTimer("JMDNS");
    }

    public void schedulePeriodicRefresh(DeviceListener deviceListener) {
        if (running) {
            return;
        }

        running = true;

        // Registers only when no listener is active, so a listener set earlier is kept.
        if (!SoundTouchDevice.isListening()) {
            SoundTouchDevice.registerListener(deviceListener);
        }

        TimerManager.schedule("JMDNS", 10, false, new TimerTask() {
            @Override
            public void run() {
                try {
                    SoundTouchLogger.logInfo(LOG_TAG, "Periodic JmDNS instance!");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A tick is skipped while Wi-Fi is off or the blocker is shown,
                                // which leaves the previous JmDNS instance running.
                                if (!AppContainer.getInstance().getSettingsManager().isWifiEnabled() || MainActivityHelper.isBlockerShown()) {
                                    SoundTouchLogger.logWarning(LOG_TAG, "WiFi is not enabled or the app is stopped. Hence do not send the periodic jmDNS instance!");
                                    return;
                                }
                                startJmDns();
                            } catch (IOException ex) {
                                SoundTouchLogger.logDebugException(LOG_TAG, "Error while starting Bonjour service!", ex);
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void startJmDns() throws IOException {
        // The previous instance and its listener are torn down first, so repeated periodic calls
        // never leave two browsers open; the new instance binds to the IPv4 address of the shared
        // multicast network.
        if (jmDnsInstance != null) {
            if (serviceListener != null) {
                jmDnsInstance.removeServiceListener("_soundtouch._tcp.local.", serviceListener);
                serviceListener = null;
            }
            jmDnsInstance.close();
            jmDnsInstance = null;
        }

        SoundTouchLogger.logInfo(LOG_TAG, "starting JmDNS");

        jmDnsInstance = JmDNS.create(network.getIPv4Address());
        serviceListener = new ServiceListener() {
            public void serviceResolved(ServiceEvent event) {
                ServiceInfo serviceInfo = event.getInfo();
                String[] addresses = serviceInfo.getHostAddresses();

                // Entries with no host address or no MAC are ignored; otherwise only the first
                // host address is used.
                if (addresses.length < 1) {
                    return;
                }

                String id = extractMac(serviceInfo);
                if (id == null) {
                    return;
                }

                SoundTouchLogger.logInfo(LOG_TAG, "serviceResolved for device " + serviceInfo.getName());

                int port = serviceInfo.getPort();
                String ipAddress = addresses[0];
                String descrURI = "http://" + addresses[0] + ":" + port + "/XD/BO5EBO5E-F00D-F00D-FEED-" + id;
                SoundTouchLogger.logInfo(LOG_TAG, descrURI);

                // Passes -1 for both max age and last-seen time, so ageOutDevices never expires
                // these entries; they leave only through serviceRemoved or a clear.
                SoundTouchDevice.addDevice(descrURI, id, -1, ipAddress, -1);

            }

            public void serviceRemoved(ServiceEvent event) {
                ServiceInfo serviceInfo = event.getInfo();

                String id = extractMac(serviceInfo);
                if (id == null) {
                    return;
                }

                SoundTouchLogger.logVerbose(LOG_TAG, "serviceRemoved for device " + serviceInfo.getName());

                SoundTouchDevice.removeDevice(id);

            }

            public void serviceAdded(ServiceEvent event) {
                SoundTouchLogger.logError(LOG_TAG, "serviceAdded for device " + event.getInfo().getName());

                try {
                    // Waits half a second, then asks JmDNS to resolve the service with a 1 ms
                    // timeout; the resolved details arrive later through serviceResolved.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}

                jmDnsInstance.requestServiceInfo(event.getType(), event.getName(), 1L);
            }
        };

        jmDnsInstance.addServiceListener("_soundtouch._tcp.local.", serviceListener);
    }

    /**
     * Does nothing when no instance exists. Exceptions from removing the listener or closing are
     * printed and not rethrown, and if closing fails the field keeps the old instance.
     */
    public void stopJmDns() {
        if (jmDnsInstance != null) {
            if (serviceListener != null) {
                try {
                    jmDnsInstance.removeServiceListener("_soundtouch._tcp.local.", serviceListener);
                    serviceListener = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                jmDnsInstance.close();
                jmDnsInstance = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
