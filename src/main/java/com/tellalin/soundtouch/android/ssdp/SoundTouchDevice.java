/*
 * Keeps the process-wide registry of discovered speakers, filled by both SSDP and JmDNS discovery.
 * Every change to the static map happens under the map's own monitor. Adding or removing a key
 * notifies the single registered DeviceListener, while a refresh of an existing device only
 * updates its last-seen time. ageOutDevices drops entries whose advertised lifetime has run out,
 * and clearDevices empties the map and unregisters the listener when discovery stops.
 */
package com.tellalin.soundtouch.android.ssdp;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SoundTouchDevice {
    private static final String LOG_TAG = "GBO-DEV";

    private String ip;
    private String uuid;
    private long lastSeen;
    private int maxAge;
    private static DeviceListener deviceListener = null;
    private static boolean listening = false;

    /**
     * Keyed by the id exactly as given, while each device stores that id upper-cased, so ids that
     * differ only in case make separate entries.
     */
    private static Map<String, SoundTouchDevice> devices = new HashMap<String, SoundTouchDevice>();

    private SoundTouchDevice(String ipAddress, String id, long lastUpdated, int maxPersistence) {
        ip = ipAddress;
        if (id != null)
            uuid = id.toUpperCase();
        lastSeen = lastUpdated;
        maxAge = maxPersistence;
    }

    /**
     * Null or empty ids are ignored. A new id creates a device and notifies the listener. A known
     * id only gets its lastSeen replaced, and only when dateTime is not -1, so the IP and max age
     * from the first sighting are kept.
     */
    public static void addDevice(String descrURI, String id, int maxAgeSec, String ipAddr, long dateTime) {
        SoundTouchLogger.logWarning(LOG_TAG, "* CDevice::addDevice *");
        if (id != null && !id.isEmpty()) {
            try {
                synchronized (devices) {
                    if (!devices.containsKey(id)) {
                        SoundTouchDevice device = new SoundTouchDevice(ipAddr, id, dateTime, maxAgeSec);
                        SoundTouchLogger.logWarning(LOG_TAG, "Add Device: " + device + "[" + descrURI + "][" + id + "]");
                        devices.put(id, device);
                        if (deviceListener != null)
                            deviceListener.onDeviceChanged();
                        SoundTouchLogger.logWarning(LOG_TAG, "Device List after adding a device: \n");
                        SoundTouchLogger.logWarning(LOG_TAG, devices.toString());
                    } else {
                        if (dateTime != -1) {
                        /* Update time of already discovered Device */
                            SoundTouchLogger.logInfo(LOG_TAG, "Will update Device [" + descrURI + "][" + id + "][" + dateTime + "]");

                            SoundTouchDevice device = devices.get(id);
                            device.lastSeen = dateTime;

                            devices.put(id, device);
                        }
                    }
                }
            } catch (Exception e) {
                SoundTouchLogger.logDebug(LOG_TAG, "Exception in addDevice");
                e.printStackTrace();
            }
        }
    }

    public static void clearDevices() {
        SoundTouchLogger.logWarning(LOG_TAG, "* close() *");
        unregisterListener();

        if (devices != null) {
            SoundTouchLogger.logWarning(LOG_TAG, "Clearing native device list");
            synchronized (devices) {
                devices.clear();
            }
        }
    }

    public static boolean isListening() {
        return listening;
    }

    public static List<String[]> getDeviceList() {
        SoundTouchLogger.logWarning(LOG_TAG, "* CDevice::getDeviceList *");
        Collection<SoundTouchDevice> deviceValues = null;
        Collection<String> keySet = null;
        synchronized (devices) {
            deviceValues = new ArrayList<SoundTouchDevice>(devices.values());
            keySet = new ArrayList<String>(devices.keySet());
        }

        if (deviceValues == null || keySet == null)
            return null;

        Iterator<SoundTouchDevice> deviceIterator = deviceValues.iterator();
        Iterator<String> keyIterator = keySet.iterator();
        ArrayList<String[]> deviceList = new ArrayList<String[]>();
        // Pairs come out as {uuid, ip}. They are built from a copy taken under the lock, so the
        // caller gets a snapshot that later changes do not affect.
        while (deviceIterator.hasNext() && keyIterator.hasNext()) {
            SoundTouchDevice gbDevice = deviceIterator.next();
            deviceList.add(new String[]{gbDevice.getUuid(), gbDevice.getIp()});
        }
        return deviceList;
    }

    public static void ageOutDevices() {
        SoundTouchLogger.logWarning(LOG_TAG, "* monitorAgeOut of Devices *");
        List<String> expired = new ArrayList<>();
        // Times are compared in seconds, so lastSeen is expected in epoch seconds and maxAge in
        // seconds; a device seen at 1000 with max age 1800 expires once the clock reaches 2800.
        long currentTime = System.currentTimeMillis() / 1000;
        synchronized (devices) {
            Iterator<Map.Entry<String, SoundTouchDevice>> iterator = devices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, SoundTouchDevice> entry = iterator.next();
                SoundTouchDevice device = entry.getValue();
                long lastSeen = device.getLastSeen();
                int maxAge = device.getMaxAge();
                String uuid = device.getUuid();
                // A -1 in either field marks a device that never ages out, as with every JmDNS
                // entry.
                if (lastSeen == -1 || maxAge == -1)
                    continue;
                if (lastSeen + maxAge <= currentTime) {
                    SoundTouchLogger.logWarning(LOG_TAG, "Advertisement of the device " + uuid + " has expired");
                    expired.add(entry.getKey());
                }
            }
            // Expired keys are collected first and removed after the walk, because removing
            // entries while iterating the entry set would break the iterator. removeDevice
            // re-enters the same monitor, which Java allows for the thread already holding it.
            if (!expired.isEmpty()) {
                for (String uuid : expired) {
                    removeDevice(uuid);
                }

                expired.clear();
            }
        }
    }

    /**
     * Replaces any previous listener; only one is held at a time.
     */
    public static void registerListener(DeviceListener myDeviceListener) {
        SoundTouchLogger.logWarning(LOG_TAG, "* CDevice::registerListener *");
        deviceListener = myDeviceListener;
        listening = true;
    }

    public static void removeDevice(String id) {

        SoundTouchLogger.logWarning(LOG_TAG, "* CDevice::removeDevice *");

        synchronized (devices) {
            if (devices.containsKey(id)) {
                SoundTouchLogger.logWarning(LOG_TAG, "Remove " + devices.get(id) + "[" + id + "]");
                devices.remove(id);
                if (deviceListener != null)
                    deviceListener.onDeviceChanged();
                SoundTouchLogger.logWarning(LOG_TAG, "Device List after removing a device: \n");
                SoundTouchLogger.logWarning(LOG_TAG, devices.toString());
            }
        }
    }

    /**
     * Also clears listening, so the next schedulePeriodicRefresh registers its listener again.
     */
    public static void unregisterListener() {
        SoundTouchLogger.logWarning(LOG_TAG, "* CDevice::unregisterListener *");
        deviceListener = null;
        listening = false;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public String getIp() {
        return ip;
    }

    public String getUuid() {
        return uuid;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String toString() {
        return "IP: " + ip + " UUID: " + uuid;
    }

}
