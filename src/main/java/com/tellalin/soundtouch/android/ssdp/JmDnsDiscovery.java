package com.tellalin.soundtouch.android.ssdp;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.android.main.MainActivityHelper;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.IOException;
import java.util.TimerTask;

public class JmDnsDiscovery {
    private static final String LOG_TAG = "GBO-JMDNS";

    private MulticastNetwork jmDnsConfig;
    private f.b.a_2 jmDnsInstance;
    private f.b.e_2 serviceListener;
    private static boolean running = false;

    public JmDnsDiscovery() throws IOException {
        SoundTouchLogger.logWarning(LOG_TAG, "* CJmDns::CJmDns *");
        jmDnsConfig = AppContainer.getInstance().getSsdpService();
    }

    private String extractMac(f.b.d_2 serviceInfo) {
        String mac = null;

        if (serviceInfo != null) {
            byte[] props = serviceInfo.v();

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
        if (jmDnsInstance != null) {
            if (serviceListener != null) {
                jmDnsInstance.U("_soundtouch._tcp.local.", serviceListener);
                serviceListener = null;
            }
            jmDnsInstance.close();
            jmDnsInstance = null;
        }

        SoundTouchLogger.logInfo(LOG_TAG, "starting JmDNS");

        jmDnsInstance = f.b.a_2.S(jmDnsConfig.getIpv4Address());
        serviceListener = new f.b.e_2() {
            public void a(f.b.c_2 event) {
                f.b.d_2 serviceInfo = event.d();
                String[] addresses = serviceInfo.g();

                if (addresses.length < 1) {
                    return;
                }

                String id = extractMac(serviceInfo);
                if (id == null) {
                    return;
                }

                SoundTouchLogger.logInfo(LOG_TAG, "serviceResolved for device " + serviceInfo.o());

                int port = serviceInfo.p();
                String descrURI = addresses[0];
                String host = "http://" + addresses[0] + ":" + port + "/XD/BO5EBO5E-F00D-F00D-FEED-" + id;
                SoundTouchLogger.logInfo(LOG_TAG, host);

                SoundTouchDevice.addDevice(host, id, -1, descrURI, -1);

            }

            public void d(f.b.c_2 event) {
                f.b.d_2 serviceInfo = event.d();

                String id = extractMac(serviceInfo);
                if (id == null) {
                    return;
                }

                SoundTouchLogger.logVerbose(LOG_TAG, "serviceRemoved for device " + serviceInfo.o());

                SoundTouchDevice.removeDevice(id);

            }

            public void e(f.b.c_2 event) {
                SoundTouchLogger.logError(LOG_TAG, "serviceAdded for device " + event.d().o());

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}

                jmDnsInstance.a0(event.e(), event.getName(), 1L);
            }
        };

        jmDnsInstance.K("_soundtouch._tcp.local.", serviceListener);
    }

    public void stopJmDns() {
        if (jmDnsInstance != null) {
            if (serviceListener != null) {
                try {
                    jmDnsInstance.U("_soundtouch._tcp.local.", serviceListener);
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
