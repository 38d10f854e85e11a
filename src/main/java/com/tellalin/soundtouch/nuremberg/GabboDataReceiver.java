/*
 * Saves data pushed in by broadcasts to the "prefs_nuremberg" preferences, then asks
 * DeviceControllerService to start or refresh. A running service picks up writes to
 * selectedDevice, sourceData and loggingLevel through its preference listener, so this receiver
 * only needs to save and nudge.
 */
package com.tellalin.soundtouch.nuremberg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

public class GabboDataReceiver extends BroadcastReceiver {
    private static final String TAG = NuremIds.toNuremId("GabboDataReceiver");
    
    public GabboDataReceiver() {
        super();
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SoundTouchLogger.logInfo(TAG, "onReceive " + action);
        
        SharedPreferences prefs = context.getSharedPreferences(
                "prefs_nuremberg",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // This action stores false under notification, which keeps the periodic task from stopping
        // the service.
        if (action.equals("com.tellalin.soundtouch.ENABLE_NOTIFICATION")) {
            editor.putBoolean("notification",
                              false);
        } else if (action.equals("com.tellalin.soundtouch.DATA_SELECTED_DEVICE")) {
            editor.putString("selectedDevice",
                             intent.getStringExtra("data"));
        } else if (action.equals("com.tellalin.soundtouch.DATA_FEATURE_LIST")) {
            editor.putString("sourceData",
                             intent.getStringExtra("data"));
        } else if (action.equals("com.tellalin.soundtouch.HANDLE_LOGLEVEL_CHANGE")) {
            String level = intent.getStringExtra("loggingLevel");
            SoundTouchLogger.logInfo(TAG, "LogLevel: " + level);
            editor.putString("loggingLevel", level);
        } else if (action.equals("com.tellalin.soundtouch.HANDLE_AUTHSERVER_CHANGE")) {
            // nothing is stored for an auth server change
        }
        
        // commit writes synchronously, so startIfConnected below reads the new selected device; an
        // unmatched action commits an empty edit.
        editor.commit();
        
        DeviceControllerService.startIfConnected(context);
    }
}
