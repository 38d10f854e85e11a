package com.tellalin.soundtouch.android.ssdp;

/**
 * Registered at most once, through SsdpClient, and only while SoundTouchDevice has no listener
 * yet.
 */
public interface DeviceListener
{
	  /**
     * Callback that is called by {@link
     * SoundTouchDevice} that notifies the application of changes in
     * the device list.
     */
	void onDeviceChanged();
}
