/*
 * Answers the page's location and Google Play services questions through JavaScript callback ids.
 * checkPlayServices stores its id under "PLAY_SERVICES" and connects the GoogleApiClient, and
 * onConnected replies with that id; failures go through the Play services error dialog or a
 * resolution. handleCommand stores its id under the uppercased command name. For "LOCATION" it
 * either runs an asynchronous settings check that ends in onResult, or opens the system location
 * settings, which ends in retry. Each location path finishes in sendLocationStatus, which consumes
 * the stored id and sends the current location-enabled state.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.collection.ArrayMap;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettingsManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, Closeable
{
    /**
     * Static, so every instance shares it. It maps an uppercased command name, or "PLAY_SERVICES",
     * to the callback id of the page's pending request; a newer request under the same name
     * replaces the older id.
     */
    private static Map<String, Integer> callbackIds = new ArrayMap<>();
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    /**
     * Once false, checkPlayServices answers at once without checking Play services again.
     */
    private boolean locationCheckNeeded;

    protected LocationSettingsManager()
    {
        locationCheckNeeded = true;

        buildApiClient();
        // The location request must exist before buildSettingsRequest runs, because that method
        // adds it to the settings request.
        createLocationRequest();
        buildSettingsRequest();
    }

    public static Integer removeCallbackId(String functionName)
    {
        return callbackIds.remove(functionName);
    }

    /**
     * Reads the secure LOCATION_MODE setting and treats a missing value as off; any mode other
     * than off counts as enabled.
     */
    public static boolean isLocationEnabled()
    {
        Context context = AppContainer.getInstance().getContext();
        int locationMode;

        locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
    }

    private synchronized void buildApiClient()
    {
        Context context = AppContainer.getInstance().getContext();
        GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(context);

        // Register this class for the connection callbacks and connection failures, then build the apiClient
        googleApiClientBuilder.addApi(LocationServices.API);
        googleApiClientBuilder.addConnectionCallbacks(this);
        googleApiClientBuilder.addOnConnectionFailedListener(this);

        apiClient = googleApiClientBuilder.build();
    }

    /**
     * Uses request code 2, the same code as the resolution started in onConnectionFailed.
     */
    private void showErrorDialog(int errorCode)
    {
        CGabboMainActivity mainActivity = AppContainer.getInstance().getMainActivity();
        Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(mainActivity, errorCode, 2);

        errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // User pressed back (once: the key up is not counted). FAIL the whole process.
                if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    setLocationCheckNeeded(false);

                    int callbackId = callbackIds.get("PLAY_SERVICES");
                    AppContainer.getInstance().getSessionHelper().sendPermissionStatus(callbackId);
                }
                // Returning false leaves the key to the dialog's own handling, so back still
                // closes it.
                return false;
            }
        });

        errorDialog.show();
    }

    private void buildSettingsRequest()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    private void checkLocationSettings()
    {
        // When the client is connected, the Play services settings check runs asynchronously and
        // reports to onResult. Otherwise the system location screen opens under request code 1; if
        // no activity handles it, the current status is sent at once.
        if ( apiClient.isConnected() )
        {
            LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest).setResultCallback(this);
        }
        else
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            try
            {
                AppContainer.getInstance().getMainActivity().startActivityForResult(intent, 1);
            }
            catch ( ActivityNotFoundException anfe )
            {
                sendLocationStatus();
            }
        }
    }

    private void createLocationRequest()
    {
        locationRequest = new LocationRequest();
        // Low power priority means the settings check asks only for what a low-power location
        // request needs.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    @Override
    public void onResult(LocationSettingsResult result)
    {
        Status status = result.getStatus();

        // RESOLUTION_REQUIRED shows the system dialog under request code 1.
        // SETTINGS_CHANGE_UNAVAILABLE falls through to SUCCESS. Every case except a successful
        // dialog launch replies straight away.
        switch ( status.getStatusCode() )
        {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                SoundTouchLogger.logInfo("GBO-SETMGR", "Location settings are not satisfied. Showing the user a dialog" +
                                        "to upgrade location settings");
                try
                {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    CGabboMainActivity mainActivity = AppContainer.getInstance().getMainActivity();
                    status.startResolutionForResult(mainActivity, 1);
                }
                catch ( IntentSender.SendIntentException e )
                {
                    // Ignore the error.
                    SoundTouchLogger.logInfo("GBO-SETMGR", "PendingIntent unable to execute request");
                    sendLocationStatus();
                }

                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                // No way to fix the settings so we do not show the dialog.
            case LocationSettingsStatusCodes.SUCCESS:
                sendLocationStatus();
                break;

            default:
                sendLocationStatus();
                break;
        }
    }

    /**
     * The id is stored before the switch, so an unknown command also leaves an entry in the map
     * while its error is sent. Uppercasing with Locale.US lets "location" match "LOCATION"
     * whatever the device locale; under a Turkish locale, default uppercasing would turn the 'i'
     * into a dotted capital and miss the case.
     */
    public void handleCommand(String functionName, int callbackId)
    {
        callbackIds.put(functionName.toUpperCase(Locale.US), callbackId);

        switch ( functionName.toUpperCase(Locale.US) )
        {
            case "LOCATION":
                checkLocationSettings();
                break;

            default:
                AppContainer.getInstance().getSessionHelper().sendError(callbackId, "invalid_settings_command", true);
                break;
        }
    }

    /**
     * Handles the outcome of the Play services resolution. OK connects. CANCELED checks
     * availability again and then either connects, or stops further checks and replies with the
     * "PLAY_SERVICES" id. Any other code is only logged.
     */
    protected void onPlayServicesResult(int resultCode)
    {
        switch ( resultCode )
        {
            case Activity.RESULT_OK:
                apiClient.connect();
                break;

            case Activity.RESULT_CANCELED:
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                int returnCode = availability.isGooglePlayServicesAvailable(AppContainer.getInstance().getContext());

                if ( returnCode != ConnectionResult.SUCCESS )
                {
                    setLocationCheckNeeded(false);

                    int callbackId = callbackIds.get("PLAY_SERVICES");
                    AppContainer.getInstance().getSessionHelper().sendPermissionStatus(callbackId);
                }
                else
                {
                    apiClient.connect();
                }

                break;

            default:
                SoundTouchLogger.logDebug("GBO-SETMGR", "playServicesErrorActivityHandler received an invalid result code: " + resultCode);

                break;
        }
    }

    /** The location settings screen (request 1) has returned: the page gets the new status. */
    protected void retry()
    {
        sendLocationStatus();
    }

    /**
     * Sends {"result": enabled, "error": "", "id": id}. The id is removed from the map, so each
     * stored location request is answered once.
     */
    protected void sendLocationStatus()
    {
        boolean locationEnabled = isLocationEnabled();
        JSONObject locationStatus = new JSONObject();

        try
        {
            locationStatus.put("result", locationEnabled);
            locationStatus.put("error", "");
            locationStatus.put("id", removeCallbackId("LOCATION"));

            AppContainer.getInstance().getSessionHelper().sendToJs(locationStatus);
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }
    }

    public void setLocationCheckNeeded( boolean flag )
    {
        locationCheckNeeded = flag;
    }

    @Override
    public void close() throws IOException
    {
        // Nothing to disconnect when no client was built.
        if ( apiClient == null )
        {
            return;
        }

        apiClient.disconnect();
    }

    /**
     * Checks the Google Play Services state and invokes the callback.
     *
     * @param callbackId id of the javascript callback
     */
    protected void checkPlayServices(int callbackId)
    {
        Context context = AppContainer.getInstance().getContext();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        // A connected client gets an answer at once. Otherwise the id is kept under
        // "PLAY_SERVICES" for onConnected or the error paths, which all reply with it.
        if ( locationCheckNeeded )
        {
            if ( apiClient.isConnected() )
            {
                AppContainer.getInstance().getSessionHelper().sendPermissionStatus(callbackId);
            }
            else
            {
                // Save the callback id in case of connection failure
                callbackIds.put("PLAY_SERVICES", callbackId);

                // Query to see if play services is up to date
                int errorCode = availability.isGooglePlayServicesAvailable(context);

                // A user-resolvable error shows the Play services dialog. Any other error replies
                // at once and turns later checks off.
                if ( errorCode == ConnectionResult.SUCCESS )
                {
                    // Everything is current on this device
                    apiClient.connect();
                }
                else
                {
                    // Device needs an update, determine if we can resolve it ourselves
                    if ( availability.isUserResolvableError(errorCode) )
                    {
                        showErrorDialog(errorCode);
                    }
                    else
                    {
                        // No chance of recovery
                        AppContainer.getInstance().getSessionHelper().sendPermissionStatus(callbackId);
                        setLocationCheckNeeded(false);
                    }
                }
            }
        }
        else
        {
            AppContainer.getInstance().getSessionHelper().sendPermissionStatus(callbackId);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // This callback is important for handling errors that may occur while attempting to connect with Google.
        SoundTouchLogger.logWarning("GBO-SETMGR", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        // A resolvable failure starts its resolution under request code 2; if that intent cannot
        // be sent, the client simply connects again. Without a resolution, the error dialog is
        // shown.
        if ( result.hasResolution() )
        {
            CGabboMainActivity mainActivity = AppContainer.getInstance().getMainActivity();
            try
            {
                result.startResolutionForResult(mainActivity, 2);
            }
            catch ( IntentSender.SendIntentException e )
            {
                // Try to connect once again
                apiClient.connect();
            }
        }
        else
        {
            // A fatal error occurred and the client is not connected therefore, display the error.
            showErrorDialog(result.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // Temporarily losing connection isn't an error, just
        // peek at status to see what has happened if this shows
        // up in the logs with something other than the below message
        SoundTouchLogger.logInfo("GBO-SETMGR", "Connection to GoogleApiClient suspended.");
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        SoundTouchLogger.logInfo("GBO-SETMGR", "Connected to GoogleApiClient");

        // Everything is current on this device, handle passing information
        int callbackId = callbackIds.get("PLAY_SERVICES");
        // Uses get rather than remove, so the entry stays in the map and a later reconnection
        // replies with the same id.
        AppContainer.getInstance().getSessionHelper().sendPermissionStatus(callbackId);
    }
}
