/*
 * Binder handed to clients bound to SoundTouchService. It forwards start and stop requests to the
 * service, holds the three listeners a client registers, and passes callback codes from the
 * service on to the discovery listener. The service reads the device and server listeners from
 * here when it starts discovery, so registerListener must be called before startDeviceDiscovery
 * for those listeners to take effect.
 */
package com.tellalin.soundtouch.android.services;

import android.os.Binder;

import com.tellalin.soundtouch.android.main.AppLifecycle;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.tellalin.soundtouch.android.ssdp.DeviceListener;
import com.tellalin.soundtouch.android.ssdp.ServerListener;
import com.tellalin.soundtouch.android.ssdp.ServerRegistry;
import com.tellalin.soundtouch.android.ssdp.SoundTouchDevice;

import java.util.List;

public class SoundTouchBinder extends Binder {
    private static final String LOG_TAG = "GBO-SVBND";

    private SoundTouchService service;
    private DiscoveryListener listener;
    private DeviceListener deviceListener;
    private ServerListener serverListener;

    SoundTouchBinder(SoundTouchService service) {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceBinder::GabboServiceBinder *");
        this.service = service;
    }

    public void startDeviceDiscovery() {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceBinder::StartDeviceDiscovery *");
        // Discovery is started only when the app lifecycle has not disabled it; otherwise the call
        // just logs.
        if (!AppLifecycle.isDiscoveryDisabled())
            service.startDeviceDiscovery();
    }

    void notifyCallback(int code) {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceBinder::callback code: " + code);
        // A code that arrives before registerListener, or while a null listener is registered, is
        // logged and dropped.
        if (listener != null)
            listener.onCallbackCode(code);
    }

    /**
     * Delegates to the static device registry; each entry is a {uuid, ip} pair.
     */
    public List<String[]> getDeviceList() {
        return SoundTouchDevice.getDeviceList();
    }

    DeviceListener getDeviceListener() {
        return deviceListener;
    }

    public List<String[]> getServerList() {
        return ServerRegistry.getServerList();
    }

    ServerListener getServerListener() {
        return serverListener;
    }

    public void registerListener(DiscoveryListener listener, DeviceListener deviceListener, ServerListener serverListener) {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceBinder::registerListener *");
        this.listener = listener;
        this.deviceListener = deviceListener;
        this.serverListener = serverListener;
    }

    public void stopDeviceDiscovery() {
        SoundTouchLogger.logWarning(LOG_TAG, "* GabboServiceBinder::StopDeviceDiscovery *");
        service.stopDeviceDiscovery();
    }
}
