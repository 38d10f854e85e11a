/*
 * Checks how the app answers the page's canPerformAutoAPSetup and updateSetting commands for
 * location, with Robolectric shadows standing for Android's side. setUp denies both location
 * permissions before launching, so every test starts without them; location itself stays on unless
 * locationEnabled(false) is called. Each request goes out as JSON with a numeric id, and the reply
 * is awaited as the message keyed by that id. Dialogs, permission requests and started activities
 * are read from the shadows, and their results are fed back through receiveResult or
 * onRequestPermissionsResult to produce the reply. Bad updateSetting parameters come back as
 * separate error messages.
 */
package com.tellalin.soundtouch.android.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** P7: location and its permission for the auto AP setup, as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {
    /**
     * Coarse then fine: a permission request must ask for exactly these two, in this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application context = RuntimeEnvironment.getApplication();
    private AppStart app;
    private ShadowActivity activity;

    /**
     * Turns the device's location setting on or off in the shadowed LocationManager, which decides
     * the location field of the replies.
     */
    private void locationEnabled(boolean enabled) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    @Before
    public void setUp() {
        // Denied before launch, so the app starts without location permission.
        shadowOf(context).denyPermissions(LOCATION);
        app = AppStart.launch();
        app.htmlReady();
        activity = shadowOf(app.activity);
    }

    /**
     * Sends a request and returns the reply message keyed by the request id as a string, such as
     * "20".
     */
    private JSONObject request(String method, String params, int id) {
        app.send("{\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":" + id + "}");
        return app.awaitMessage(String.valueOf(id));
    }

    /**
     * Waits until the last recorded permission request is a different object from before; passing
     * null waits for the first one.
     */
    private ShadowActivity.PermissionsRequest awaitPermissionRequest(ShadowActivity.PermissionsRequest before) {
        app.waitFor(() -> activity.getLastRequestedPermission() != before);
        return activity.getLastRequestedPermission();
    }

    @Test
    public void canPerformAutoApSetupThenThePermissionAskedAndGranted() throws Exception {
        // Permission is still denied while location is on, which gives permission false and
        // location true.
        assertEquals("{\"permission\":false,\"location\":true}",
                request("canPerformAutoAPSetup", "{}", 20).getJSONObject("result").toString());
        // location is on: the page may still open the location settings
        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"SETTING\",\"target\":\"LOCATION\"},\"id\":19}");
        // The location settings screen is started for a result. The reply is true even with
        // RESULT_CANCELED, because location is on.
        app.waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.awaitMessage("19").getBoolean("result"));

        // Type and target are accepted in lower case as well as in upper case.
        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"permission\",\"target\":\"location\"},\"id\":21}");
        ShadowActivity.PermissionsRequest asked = awaitPermissionRequest(null);
        // The request code 1001 is the one onRequestPermissionsResult must be called back with.
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // The shadow grant makes later permission checks pass; the callback then delivers the
        // grant to the app, which answers true.
        shadowOf(context).grantPermissions(LOCATION);
        app.activity.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(app.awaitMessage("21").getBoolean("result"));

        // granted already: answered without asking
        assertTrue(request("updateSetting", "{\"type\":\"PERMISSION\",\"target\":\"LOCATION\"}", 22).getBoolean("result"));
        // No new permission request was made, so the last one is still the same object.
        assertEquals(asked, activity.getLastRequestedPermission());
        assertEquals("{\"permission\":true,\"location\":true}",
                request("canPerformAutoAPSetup", "{}", 23).getJSONObject("result").toString());
    }

    @Test
    public void aRefusedPermissionIsSentThenTheAppSettingsOpen() throws Exception {
        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"PERMISSION\",\"target\":\"LOCATION\"},\"id\":24}");
        ShadowActivity.PermissionsRequest asked = awaitPermissionRequest(null);
        app.activity.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(app.awaitMessage("24").getBoolean("result"));
        // Empties the queue of started activities, so the next peek sees only what the next
        // request opens.
        while (activity.getNextStartedActivity() != null) {
            // the permission dialog
        }

        // the phone's settings app shows an app's details
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()))
                .addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppInfo";
        // Registering the details intent lets it resolve to an activity in the shadowed package
        // manager.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(details, settingsApp);

        // Asked again after a refusal, the app opens its own details page in settings instead of
        // asking for the permission. It answers false and records no new permission request.
        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"PERMISSION\",\"target\":\"LOCATION\"},\"id\":25}");
        app.waitFor(() -> activity.peekNextStartedActivity() != null);
        Intent started = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:com.tellalin.soundtouch", started.getDataString());
        assertFalse(app.awaitMessage("25").getBoolean("result"));
        assertEquals(asked, activity.getLastRequestedPermission());
    }

    @Test
    public void withLocationOffPlayServicesAreCheckedThenTheLocationSettingsOpen() throws Exception {
        locationEnabled(false);
        // With location off, the request shows a dialog, and the page gets no reply while the
        // dialog is open. Pressing back dismisses it, and the reply then has both fields false.
        app.send("{\"method\":\"canPerformAutoAPSetup\",\"params\":{},\"id\":30}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, app.runQueue().length());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("{\"permission\":false,\"location\":false}", app.awaitMessage("30").getJSONObject("result").toString());
        // dismissed once: answered without the dialog
        assertFalse(request("canPerformAutoAPSetup", "{}", 31).getJSONObject("result").getBoolean("location"));
        // The latest dialog is still the first one, so no second dialog was shown.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"SETTING\",\"target\":\"LOCATION\"},\"id\":32}");
        app.waitFor(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The location settings screen uses request code 1 here. Location is switched on before
        // the result comes back, so the reply is true.
        assertEquals(1, settings.requestCode);
        locationEnabled(true);
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(app.awaitMessage("32").getBoolean("result"));
    }

    @Test
    public void thePlayServicesResultAndUpdateSettingErrorsReachThePage() throws Exception {
        locationEnabled(false);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending"; // the phone has the Play Store but not Play services
        shadowOf(context.getPackageManager()).installPackage(store);
        // With the Play Store package installed, the dialog's positive button starts an activity
        // for result in that package with request code 2. Cancelling it leaves location false in
        // the reply.
        app.send("{\"method\":\"canPerformAutoAPSetup\",\"params\":{},\"id\":40}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        ShadowActivity.IntentForResult install = activity.getNextStartedActivityForResult();
        assertEquals("com.android.vending", install.intent.getPackage());
        assertEquals(2, install.requestCode);
        activity.receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertFalse(app.awaitMessage("40").getJSONObject("result").getBoolean("location"));

        // BLUETOOTH is not a handled target, so the error message carries the request id 41 and
        // the sid invalid_settings_command.
        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"SETTING\",\"target\":\"BLUETOOTH\"},\"id\":41}");
        JSONObject error = app.awaitMessage("error").getJSONObject("params");
        assertEquals(41, error.getInt("id"));
        assertEquals("invalid_settings_command", error.getString("sid"));

        // A missing target gives param_error instead.
        app.send("{\"method\":\"updateSetting\",\"params\":{\"type\":\"SETTING\"},\"id\":42}");
        error = app.awaitMessage("error").getJSONObject("params");
        assertEquals(42, error.getInt("id"));
        assertEquals("param_error", error.getString("sid"));
    }
}
