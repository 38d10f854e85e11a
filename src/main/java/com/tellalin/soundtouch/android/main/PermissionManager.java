/*
 * Asks Android for the runtime permissions behind a page command and reports the outcome through a
 * callback. Each command maps to a PermissionRequest holding its permissions, a request code and
 * the page's callback id. requestCommandPermissions finds the missing permissions and then either
 * answers at once, opens the app settings, or stores the callback under the request code and shows
 * the system dialog. onRequestPermissionsResult later takes the callback out by that code and
 * calls onGranted or onDenied. All state is static and shared.
 */
package com.tellalin.soundtouch.android.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionManager
{
    /**
     * Keys are case-insensitive, so "location" and "Location" both find the "LOCATION" entry.
     */
    private static Map<String, PermissionRequest> permissionsByCommand = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Scratch map that is cleared and refilled on each checkCommandPermissions call.
     */
    private static Map<String, Boolean> grantedByPermission = new ArrayMap<>();
    /**
     * Callbacks waiting for a system dialog answer, keyed by request code; a second request with
     * the same code replaces the first callback.
     */
    private static Map<Integer, PermissionCallback> pendingCallbacks = new ArrayMap<>();

    static
    {
        // populate map with requirements for each key
        PermissionRequest request = new PermissionRequest();
        // Above Android 9, both coarse and fine location are required; on Android 9 and lower,
        // coarse alone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {
            request.setPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION});
        }
        else
        {
            request.setPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
        }
        request.setRequestCode(1001);
        permissionsByCommand.put("LOCATION", request);
    }

    /**
     * Checks the list of permissions for the given command and checks if it's been granted
     *
     * @param commandName the name of the command to check permission for.
     */
    public static boolean checkCommandPermissions(String commandName)
    {
        // Returns true below API 23 and for commands with no entry or no permissions. Otherwise it
        // returns false when any listed permission is not granted; for example, coarse granted and
        // fine denied gives false.
        boolean finalResult = true;

        // only need to check if we're API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            grantedByPermission.clear();
            CGabboMainActivity mainActivity = AppContainer.getInstance().getMainActivity();
            PermissionRequest request = permissionsByCommand.get(commandName);

            if (request != null)
            {
                String[] permissions = request.getPermissions();

                if (permissions != null)
                {
                    for (String permission : permissions)
                    {
                        Boolean currentResult = (ContextCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED);
                        grantedByPermission.put(permission, currentResult);
                    }

                    finalResult = !grantedByPermission.containsValue(false);

                    SoundTouchLogger.logInfo("GBO-PERMAN", "checkCommandPermissions:  finalResult: " + finalResult);
                }
            }
        }

        return finalResult;
    }

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Removing the callback means each request is answered once, and a result with an unknown
        // code is ignored. The first-time preference is set to "false" on every result, before the
        // callback check.
        PermissionCallback callback = pendingCallbacks.remove(requestCode);
        AppLifecycle.setPreference("isFirstTimeAskingLocationAccess", "false");

        if ( callback != null )
        {
            // An interrupted request has empty arrays: it counts as denied
            boolean allGranted = grantResults.length > 0;

            // One entry that is not granted is enough: [GRANTED, DENIED] calls onDenied.
            for ( int result : grantResults )
            {
                if ( result != PackageManager.PERMISSION_GRANTED )
                {
                    allGranted = false;
                    break;
                }
            }

            if ( allGranted )
            {
                callback.onGranted();
            }
            else
            {
                callback.onDenied();
            }
        }
    }

    public static void requestLocationPermission(String commandName, int callbackId)
    {
        CGabboMainActivity mainActivity = AppContainer.getInstance().getMainActivity();

        // Only "LOCATION", in any letter case, is handled; other commands get no reply.
        switch ( commandName.toUpperCase(Locale.US) )
        {
            case "LOCATION":
                // The id is stored on the shared request and read back when a callback fires, so
                // the most recently stored id is the one sent.
                permissionsByCommand.get("LOCATION").setId(callbackId);
                requestCommandPermissions(mainActivity, commandName, new PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        // Both callbacks send {"result": granted, "error": "", "id": id} to the
                        // page.
                        JSONObject locationStatus = new JSONObject();
                        int locationId = permissionsByCommand.get("LOCATION").getId();

                        try
                        {
                            locationStatus.put("result", true);
                            locationStatus.put("error", "");
                            locationStatus.put("id", locationId);
                            AppContainer.getInstance().getSessionHelper().sendToJs(locationStatus);
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDenied()
                    {
                        JSONObject locationStatus = new JSONObject();
                        int locationId = permissionsByCommand.get("LOCATION").getId();

                        try
                        {
                            locationStatus.put("result", false);
                            locationStatus.put("error", "");
                            locationStatus.put("id", locationId);
                            AppContainer.getInstance().getSessionHelper().sendToJs(locationStatus);
                        }
                        catch ( JSONException e )
                        {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Requests permission for all listed permissions for the given command
     *
     * @param activity    the main activity to allow access from the permission dialogs
     * @param commandName the name of the command to request permission for
     */
    public static void requestCommandPermissions(Activity activity, String commandName, PermissionCallback callback)
    {
        // Below API 23, or for a command with no entry or no permissions, nothing happens and the
        // callback is not called.
        List<String> deniedPermissions = new ArrayList<>();
        boolean isGranted;

        // Only need to request permission if API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PermissionRequest request = permissionsByCommand.get(commandName);

            if (request != null)
            {
                String[] permissions = request.getPermissions();

                if (permissions != null)
                {
                    for (String permission : permissions)
                    {
                        isGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;

                        if (!isGranted)
                        {
                            deniedPermissions.add(permission);
                        }
                    }

                    // Only request for the ones that have not been granted
                    if (!deniedPermissions.isEmpty())
                    {
                        // Counts as forbidden when neither location permission asks for a
                        // rationale and the stored first-time preference check fails; the app
                        // settings screen is then opened instead of the dialog.
                        boolean isForbidden = (    !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                                && !ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.ACCESS_FINE_LOCATION) )
                                               && !(AppLifecycle.getPreference("isFirstTimeAskingLocationAccess", "true") == "true");

                        if ( isForbidden )
                        {
                            // Show the app settings
                            Intent appSettingsIntent = new Intent();
                            Context context = AppContainer.getInstance().getContext();

                            appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            appSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            // The settings screen opens only if some activity can handle the
                            // intent; onDenied runs either way.
                            if ( appSettingsIntent.resolveActivity(context.getPackageManager()) != null )
                            {
                                AppContainer.getInstance().getMainActivity().startActivity(appSettingsIntent);
                            }

                            // Not granted now: the page gets its answer
                            callback.onDenied();
                        }
                        else
                        {
                            int requestCode = request.getRequestCode();
                            String[] dialogPermissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);

                            // The callback is stored before the request so
                            // onRequestPermissionsResult can find it by code. Only the missing
                            // permissions are requested, for example fine alone when coarse is
                            // already granted.
                            pendingCallbacks.put(requestCode, callback);
                            ActivityCompat.requestPermissions(activity, dialogPermissions, requestCode);
                        }
                    }
                    else
                    {
                        callback.onGranted();
                    }
                }
            }
        }
    }

    /**
     * Callback interface to determine if permission was granted or denied
     */
    public interface PermissionCallback
    {
        void onGranted();
        void onDenied();
    }

    /**
     * This class let us map permissions to the request codes to be thrown in the permission dialog
      */
    public static class PermissionRequest
    {
        private String[] permissions;
        /**
         * Callback id of the page request waiting for this command's result, set by
         * requestLocationPermission.
         */
        private Integer id;
        /**
         * Code that ties a system dialog result back to its entry in pendingCallbacks.
         */
        private Integer requestCode;

        public String[] getPermissions()
        {
            return permissions;
        }

        public Integer getId()
        {
            return id;
        }

        public Integer getRequestCode()
        {
            return requestCode;
        }

        public void setPermissions(String[] newValue)
        {
            permissions = newValue;
        }

        public void setId(Integer newValue)
        {
            id = newValue;
        }

        public void setRequestCode(Integer newValue)
        {
            requestCode = newValue;
        }
    }
}
