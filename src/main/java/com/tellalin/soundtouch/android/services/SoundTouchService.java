/*
 * Android bound service that runs device discovery over SSDP and JmDNS (Bonjour) side by side. A
 * client binds, receives the SoundTouchBinder created in onBind, and calls into it; the binder
 * calls startDeviceDiscovery and stopDeviceDiscovery here. The service reports back through
 * binder.notifyCallback: code 3 after a start where both transports are running, and code 4 after
 * every stop. The SSDP client and the discoveryStarted flag are guarded by the service's monitor,
 * which the background SSDP thread also takes. Unbinding stops discovery and the service itself.
 */
package com.tellalin.soundtouch.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tellalin.soundtouch.android.main.AppContainer;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.tellalin.soundtouch.android.ssdp.JmDnsDiscovery;
import com.tellalin.soundtouch.android.ssdp.ServerRegistry;
import com.tellalin.soundtouch.android.ssdp.SoundTouchDevice;
import com.tellalin.soundtouch.android.ssdp.SsdpClient;

import java.io.IOException;

public class SoundTouchService extends Service {
    private static final String LOG_TAG = "GBO-SERV";

    private SsdpClient ssdpDiscovery;
    private boolean discoveryStarted = false;
    /**
     * Created on first bind and reused afterwards; startDeviceDiscovery and stopDeviceDiscovery
     * dereference it, so onBind must have run first.
     */
    private SoundTouchBinder binder = null;

    void startDeviceDiscovery() {
        boolean ssdpIsRunning = startSsdpDiscovery();
        boolean jmDnsIsRunning = startJmDnsDiscovery();

        // Code 3 goes out only when both transports report running; a false from either leaves the
        // client without a start callback.
        if (ssdpIsRunning && jmDnsIsRunning) {
            binder.notifyCallback(3);
        }
    }

    boolean startJmDnsDiscovery() {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::startJmDnsBonjourDiscovery *");
        boolean jmDnsIsRunning = false;
        try {
            // The device listener is read from the binder at this moment, so it reflects whatever
            // registerListener set before the start.
            AppContainer.getInstance().getJmDnsDiscovery().schedulePeriodicRefresh(binder.getDeviceListener());
            jmDnsIsRunning = true;
        } catch (IOException e) {
            SoundTouchLogger.logDebug(LOG_TAG, "* Error starting jmDns Bonjour service *");
            e.printStackTrace();
        }
        return jmDnsIsRunning;
    }

    synchronized boolean startSsdpDiscovery() {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::startSsdpDeviceDiscovery *");

        boolean wifiIsRunning = AppContainer.getInstance().getSettingsManager().isWifiEnabled();
        boolean ethernetIsRunning = AppContainer.getInstance().getSettingsManager().isEthernetEnabled();
        if (wifiIsRunning || ethernetIsRunning) {
            // Repeated calls while discovery is flagged as started return true without spawning
            // another search thread.
            if (!discoveryStarted) {
                SoundTouchLogger.logWarning(LOG_TAG, "Starting Device Discovery");
                discoveryStarted = true;
                // The SSDP client is built and run on a separate thread and this method returns at
                // once, so true means a network is enabled, not that the search succeeded.
                new Thread() {
                    public void run() {
                        try {
                            // Re-takes the service lock so that creating the client cannot
                            // interleave with stopDeviceDiscovery; if a stop has already cleared
                            // the flag, the thread exits without creating a client.
                            synchronized (SoundTouchService.this) {
                                if (!discoveryStarted) return; // stopped before this thread ran
                                if (ssdpDiscovery == null) {
                                    SoundTouchLogger.logInfo(LOG_TAG, "1. Creating CSsdp");
                                    ssdpDiscovery = new SsdpClient(SoundTouchService.this, binder.getDeviceListener(), binder.getServerListener());
                                }
                            }
                            SoundTouchLogger.logInfo(LOG_TAG, "CSsdp created");
                            SoundTouchLogger.logInfo(LOG_TAG, "2. Calling searchDevices - SSDP M-SEARCH");
                            // Runs outside the lock so a long search does not block a stop; a
                            // failure clears discoveryStarted so a later start can try again.
                            ssdpDiscovery.searchDevices();
                        } catch (Exception e) {
                            e.printStackTrace();
                            discoveryStarted = false;
                        }
                    }
                }.start();
            }
            return true;
        } else {
            SoundTouchLogger.logWarning(LOG_TAG, "Network is not enabled!");
        }
        return wifiIsRunning || ethernetIsRunning;
    }

    synchronized void stopDeviceDiscovery() {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::stopDeviceDiscovery *");
        // SSDP teardown runs only if SSDP was started, but the JmDNS, registry and callback steps
        // below run on every call.
        if (discoveryStarted) {
            SoundTouchLogger.logWarning(LOG_TAG, "Stopping SSDP Device Discovery");
            if (ssdpDiscovery != null) {
                ssdpDiscovery.close();
            }
            ssdpDiscovery = null;
            discoveryStarted = false;
        }
        SoundTouchLogger.logWarning(LOG_TAG, "Stopping JmDNS Bonjour Device Discovery");
        try {
            JmDnsDiscovery jmDns = AppContainer.getInstance().getJmDnsDiscovery();
            jmDns.stopDiscovery();
            jmDns.stopJmDns();
        } catch (IOException e) {
            SoundTouchLogger.logDebug(LOG_TAG, "* Error stopping jmDns Bonjour service *");
            e.printStackTrace();
        }
        AppContainer.getInstance().clearSsdpService();
        // This also unregisters the device listener, so the next JmDNS start registers it again.
        SoundTouchDevice.clearDevices();
        ServerRegistry.close();
        binder.notifyCallback(4);
    }

    @Override
    public IBinder onBind(Intent intent) {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::onBind *");
        if (binder == null) {
            binder = new SoundTouchBinder(this);
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::onCreate *");
    }

    @Override
    public void onDestroy() {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::onDestroy *");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::onStartCommand *");
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SoundTouchLogger.logWarning(LOG_TAG, "* SoundTouchService::onUnbind *");
        stopDeviceDiscovery();
        stopSelf();
        // Returning false means onRebind will not be called; together with stopSelf, this ends the
        // service once the client unbinds.
        return false;
    }
}
