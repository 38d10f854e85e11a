/*
 * Reacts to connectivity broadcasts by setting the notification flag that the service's periodic
 * task checks, and tries to start the service when a network is up.
 */
package com.tellalin.soundtouch.nuremberg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NuremIds.toNuremId("NetworkChangeReceiver");
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        SoundTouchLogger.logVerbose(TAG, "onReceive");
        
        boolean noConnectivity = intent
                .getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        
        // A connectivity change with a network present clears the flag and lets startIfConnected
        // decide, by checking for Wi-Fi, whether to start.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) &&
            !noConnectivity) {
            SharedPreferences.Editor edit = context.getSharedPreferences("prefs_nuremberg",
                                                                         Context.MODE_PRIVATE)
                                                   .edit();
            
            SoundTouchLogger.logInfo(TAG,
                                     "should enable the notification when needed only here");
            edit.putBoolean("notification", false).commit();
            
            DeviceControllerService.startIfConnected(context);
        } else {
            context.getSharedPreferences("prefs_nuremberg",
                                         Context.MODE_PRIVATE)
                   .edit()
                   .putBoolean("notification", true)
                   .commit();
            SoundTouchLogger.logInfo(TAG,
                                     "failing connection was made, if notification card still appears" +
                                     "need to add sendDisconnect somehow");
        }
    }
}
