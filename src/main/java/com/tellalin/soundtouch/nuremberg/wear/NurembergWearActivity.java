package com.tellalin.soundtouch.nuremberg.wear;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tellalin.soundtouch.nuremberg.common.DeviceState;

/**
 * Base of the watch screens: hands them the device state the WearListenerService stored,
 * when they come to the front and whenever a new state arrives while they are shown.
 */
public abstract class NurembergWearActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public abstract void deviceUpdated(DeviceState state);

    /**
     * reads the last stored device state and shows it
     */
    public void updateDevice() {
        deviceUpdated(WearListenerService.getState(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a screen in the background is not updated. The update
        // right after it picks up any state stored while paused.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        updateDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys in the default preferences are ignored.
        if ("state".equals(key)) {
            updateDevice();
        }
    }
}
