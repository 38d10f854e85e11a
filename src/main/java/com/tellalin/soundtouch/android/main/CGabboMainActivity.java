/*
 * Hosts the web-based UI in stacked fragments and connects it to native Android events through the
 * shared AppContainer helpers. Hardware volume keys, soft-keyboard visibility, sleep/wake and
 * preference changes are passed to the page, and the page in turn asks the activity to open an
 * OAuth window, launch a music service app or keep the screen on. onPause and onResume work as a
 * pair: they send appSleep/appWake, unregister and re-register the preference listener, and resume
 * restarts polling of the native message queue. State carries across callbacks: wasSleeping goes
 * from pause to resume, rotatedToLandscape goes from a configuration change to resume, and
 * launchIntent and browserUrl go from the package scan to the handler that launches the app.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.android.ssdp.TimerManager;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CGabboMainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Starts undefined, so the first configuration change with a real orientation differs from it
     * and shows the blocker. It is only updated when rotation is allowed.
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set only on a portrait-to-landscape change. onPause clears it, so onResume calls
     * restoreSession only when the rotation arrived after the last pause.
     */
    private boolean rotatedToLandscape = false;
    /**
     * Assigned only on a fresh start (null savedInstanceState). After recreation it stays null,
     * which is why onConfigurationChanged checks it.
     */
    private MainFragment webFragment;
    private LogoSpinnerFragment progressFragment;
    /**
     * Set in onPause only when appSleep was actually sent, so onResume sends appWake only to match
     * a prior appSleep.
     */
    private boolean wasSleeping = false;
    /**
     * Written by ServiceAppLauncher for the matched package and read later in
     * startServiceApplication. It can be null if the package has no launch activity.
     */
    private Intent launchIntent = null;
    /**
     * Fallback address set by showServiceApplication and used only when no app or store page
     * branch applies.
     */
    private String browserUrl = null;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. It
     * unpacks the bundle built by ServiceAppLauncher and acts only when is_called_from_thread is
     * set, which that class sets in both of its messages.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean is_application_installed = msg.getData().getBoolean("is_application_installed");
            String service_app_name = msg.getData().getString("service_app_name");
            String service_app_uri = msg.getData().getString("service_app_uri");
            boolean is_called_from_thread = msg.getData().getBoolean("is_called_from_thread");

            if(is_called_from_thread){
                startServiceApplication(is_application_installed, service_app_name, service_app_uri);
            }
        }
    };

    /**
     * Routes deep-link URIs by substring. Amazon login links go to the session helper,
     * /bose/config links go to the deeplink config, and anything else is only logged. The uri
     * extra must be present, because a null value throws at the first contains call.
     */
    public static class ReceiveDeepLink extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("uri");
            SoundTouchLogger.logInfo("GBO-MAINA", "Received deeplink broadcast. Uri: "+uri);

            // The login check comes first, so a URI containing both substrings takes the login
            // path.
            if (uri.contains("/musicservice/amazon/login")) {

                // If app is active, send this event, if not store it until later.
                if (AppLifecycle.appReady) {
                    AppContainer.getInstance().getSessionHelper().sendInboundUri(uri);
                }
                else {
                    AppContainer.getInstance().getSessionHelper().storeInboundUri(uri);
                }
            } else if (uri.contains("/bose/config")) {
                AppContainer.getInstance().getDeeplinkConfig().onConfigChanged(uri);
            }
        }
    }

    /**
     * Builds a newline-separated report of version, SDK and requested permissions, one permission
     * per line. On any exception the text gathered so far is returned; for example, a null
     * permission array ends the report right after "Permissions: ".
     */
    private String getDeviceInfo() {
        PackageManager pm;
        String phoneInfo;
        String packageName;

        phoneInfo = new String();
        try {
            pm = getPackageManager();
            packageName = getPackageName();
            phoneInfo = phoneInfo + "\nVersionName: " + pm.getPackageInfo(packageName, 0).versionName;
            phoneInfo = phoneInfo + "\nVersionCode: " + pm.getPackageInfo(packageName, 0).versionCode;
            phoneInfo = phoneInfo + "\ntargetSdkVersion: " + pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).applicationInfo.targetSdkVersion;
            phoneInfo = phoneInfo + "\nBuild.VERSION.SDK_INT: " + Build.VERSION.SDK_INT;
            phoneInfo = phoneInfo + "\nBuild.VERSION.CODENAME: " + Build.VERSION.CODENAME;
            phoneInfo = phoneInfo + "\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE;
            String[] permissions = pm.getPackageInfo(packageName,PackageManager.GET_PERMISSIONS).requestedPermissions;
            phoneInfo = phoneInfo + "\nPermissions: ";
            for(String permission : permissions){
                phoneInfo = phoneInfo + permission + "\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return phoneInfo;
    }

    /**
     * Resets navigation, then takes the first matching branch. An installed app with a non-empty
     * uri is opened through that uri, otherwise through its launch intent. Spotify or QQ Music
     * open their store page, and otherwise browserUrl opens in a browser. If nothing matches,
     * nothing launches. For example, Spotify not installed goes to the market page even when
     * browserUrl is set.
     */
    private void startServiceApplication(boolean is_application_installed, String service_app_name, String service_app_uri) {
        AppContainer.getInstance().getNavigator().resetNavigation();
        try {
            // The not-installed message carries no service_app_uri, so it arrives as null. The
            // installed check short-circuits first, so isEmpty is never called on it.
            if (is_application_installed && (!service_app_uri.isEmpty())) {
                Intent startServiceAppIntent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(service_app_uri);
                startServiceAppIntent.setData(data);
                startActivity(startServiceAppIntent);

            } else if (is_application_installed && (launchIntent!=null)) {
                startActivity(launchIntent);

            } else if ("spotify".equalsIgnoreCase(service_app_name)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.spotify.music"));
                startActivity(intent);

            } else if ("qqmusic".equalsIgnoreCase(service_app_name)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.tencent.qqmusic"));
                startActivity(intent);

            } else if (null != browserUrl) {
                Intent defaultBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                defaultBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(defaultBrowser);
            }
        } catch (Exception e) {
            SoundTouchLogger.logDebug("GBO-MAINA", "Error Starting Activity: " + e.getLocalizedMessage()
                    + ", isInstalled:" + is_application_installed + ", AppName:" + service_app_name
                    + ", AppUri:" + service_app_uri);
        }
    }

    /*------------------------------------------------------------------------------
     * Name		: sendButtonPress
     * Params	: String key, String event
     * Description	:
     * Sends a buttonPress message for the given key and event to the web app.
     *-----------------------------------------------------------------------------*/
    private void sendButtonPress(String key, String event)
    {
        JSONObject params = null;
        JSONObject buttonPress = null;

        try{

            params = new JSONObject();
            params.put("button",key); //"volumeDown"/"volumeUp"
            params.put("event",event);  //"buttonDown"/"buttonUp"

            buttonPress = new JSONObject();
            buttonPress.put("method", "buttonPress");
            buttonPress.put("params", params);
            buttonPress.put("id", JSONObject.NULL);

            // For a volume-up press the page receives
            // {"method":"buttonPress","params":{"button":"volumeUp","event":"buttonDown"},"id":null}.
            AppContainer.getInstance().getSessionHelper().sendToJs(buttonPress);

        } catch (JSONException e) {
            SoundTouchLogger.logDebugException("GBO-MAINA", "Problem in creating buttonPress JSON object!", e);
        }

    }

    /**
     * Rebuilds the UI after a rotation detected while resumed. It destroys and re-attaches the web
     * view to the main fragment, then reloads from the stored curr_dir preference and the start
     * page. Clearing the flag at the end makes it run once per rotation.
     */
    private void restoreSession() {
        // Clear navigation
        AppContainer.getInstance().getNavigator().clearNavigation();

        // Re-attach the web view and reload the UI
        MainActivityHelper helper = AppContainer.getInstance().getWebViewController();
        helper.destroyWebView(false);
        helper.attachWebView(AppContainer.getInstance().getMainFragment());
        String contentUrl = AppLifecycle.getPreference("curr_dir");
        String indexUrl = AppLifecycle.getStartPage();
        helper.loadUi(contentUrl, indexUrl, false);

        rotatedToLandscape = false;
    }

    // Timer to check the message queue to perform the required action
    // which are sent by native code
    public void startNativeMessagePolling () {
        // Called on every onResume. Each timer run dequeues at most one message, so a backlog of N
        // messages takes N runs to drain. Messages are handed to the session helper's
        // processAppComCalls.
        final WebAppBridge bridge = AppContainer.getInstance().getSessionHelper();
        final NativeMessageQueue nativeQueue = AppContainer.getInstance().getNativeMessageQueue();

        TimerManager.schedule(nativeQueue.timerName, 1, false, new TimerTask() {
            @Override
            public void run() {
                if (nativeQueue.hasPending()) {

                    JSONObject message = nativeQueue.dequeue();
                    if (null != message) {
                        bridge.processAppComCalls(message);
                        SoundTouchLogger.logError("GBO-MAINA","$$$ Found message in Native message queue from Timer callback!");

                    } else {
                        SoundTouchLogger.logDebug("GBO-MAINA","Native message queue Was null!");
                    }
                }
            }
        });
    }


    /**
     * Volume keys are consumed (returns true) and never reach the default handling, so the page
     * decides what they do. All other keys go to the superclass. Actions other than down and up on
     * volume keys are consumed silently.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean ret = true;
        int key = event.getKeyCode();

        switch(key) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    // Send only the first down and every second repeat
                    // (the event is consumed either way)
                    if(event.getRepeatCount() == 0 || event.getRepeatCount()%2 == 0) {

                        sendButtonPress("volumeUp", "buttonDown");
                    }
                }
                else if(KeyEvent.ACTION_UP == event.getAction()){
                    sendButtonPress("volumeUp", "buttonUp");
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    // Send only the first down and every second repeat
                    // (the event is consumed either way)
                    if(event.getRepeatCount() == 0 || event.getRepeatCount()%2 == 0) {
                        sendButtonPress("volumeDown", "buttonDown");
                    }
                }
                else if(KeyEvent.ACTION_UP == event.getAction()){
                    sendButtonPress("volumeDown", "buttonUp");
                }
                break;
            default:
                ret = super.dispatchKeyEvent(event);

        }

        return ret;
    }

    /**
     * logs device information and initializes the Soundtouch logging.
     * @param deviceType the type of the device
     */
    public void logDeviceInfo(String deviceType)
    {
        // The logger must be initialized before the first log call. The level comes from the
        // loggingLevel preference, defaulting to "0".
        SoundTouchLogger.init(this, deviceType,AppLifecycle.getPreference("loggingLevel", "0"));
        SoundTouchLogger.logWarning("APPLICATION INFO", this.getDeviceInfo());
    }

    /**
     * Only authServer and loggingLevel produce a broadcast. Other types are logged and dropped.
     * configType must be non-null for equals.
     */
    public void sendConfigBroadcast(String configType, String configValue) {
        SoundTouchLogger.logInfo("GBO-MAINA", "sendConfigToNuremberg: configType: " + configType + " configValue: " + configValue);
        if (configType.equals("authServer")) {
            sendBroadcast(new Intent().setAction("com.tellalin.soundtouch.HANDLE_AUTHSERVER_CHANGE").putExtra("authServer", configValue));
        } else if (configType.equals("loggingLevel")) {
            sendBroadcast(new Intent().setAction("com.tellalin.soundtouch.HANDLE_LOGLEVEL_CHANGE").putExtra("loggingLevel", configValue));
        }
    }
    
    /**
     * set the alpha value of the content view and the gray window background
     * @param alpha alpha of the content view
     */
    public void setContentAlpha(float alpha) {
        // Fades the first child of the content frame (the inflated main layout) so the gray window
        // background shows through. onActivityResult later restores alpha 1.0 and switches the
        // background to black.
        ViewGroup content = this.findViewById(android.R.id.content);
        content.getChildAt(0).setAlpha(alpha);
        this.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.BG_GRAY));
    }

    /**
     * Enable/disable screen shutoff in app
     * @param awake - true to block shutoff
     */
    public void setScreenAwake(final boolean awake) {

        SoundTouchLogger.logInfo("GBO-MAINA", "setScreenAwake is "+awake);
        // Posting to the UI thread lets callers on any thread use this, since window flags are
        // changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If awake is true, set the KEEP_SCREEN_ON flag to prevent screen shutoff.
                // Otherwise, clear the flag to allow screen shutoff.
                if (awake)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }


    /**
     * open the activity for designed for showing the OAuth window from the given parameters
     * @param serviceName Name of music services
     * @param loadUrl Authentication url
     * @param callBackUrl Success Callback url
     * @param addAdditionalHeader (true/false)
     * @param requestId id of the page's oauth request, sent back with the result
     */
    public void showOAuthWindow(String serviceName, String loadUrl, String callBackUrl, boolean addAdditionalHeader, int requestId)
    {
        SoundTouchLogger.logWarning("GBO-MAINA", "* CJavaScriptInterface::showOAuthWindow *");
        // With this flag set, the onPause caused by the OAuth window covering this activity skips
        // sending appSleep. Request code 0 routes the result to the alpha restore in
        // onActivityResult.
        AppLifecycle.oauthInProgress = true;
        AppLifecycle.oauthRequestId = requestId;
        Intent oauthIntent = new Intent(getApplicationContext(), CGabboOAuthWindowActivity.class);
        oauthIntent.putExtra("OAuth_SERVICE_NAME_Key", serviceName);
        oauthIntent.putExtra("OAuth_Load_URL_Key", loadUrl);
        oauthIntent.putExtra("OAuth_Callback_URL_Key", callBackUrl);
        oauthIntent.putExtra("OAuth_ADDITIONAL_HEADER_Key", addAdditionalHeader);

        startActivityForResult(oauthIntent, 0);

    }

    /**
     * This API will call service application(third party) or another browser to show UI related
     * to their service
     *
     * @param appNameStr - app name to be shown
     * @param browserUrl - URL to be shown in case where service app is not installed in customer's phone
     * @param uri - uri for service
     */
    public void showServiceApplication(String appNameStr, String browserUrl, String uri)
    {
        // The scan runs synchronously on the calling thread. Only the launch is deferred, through
        // messageHandler, which then calls startServiceApplication.
        SoundTouchLogger.logWarning("GBO-MAINA", "* CJavaScriptInterface::showServiceApplication *");
        // Clear navigation
        AppContainer.getInstance().getNavigator().clearNavigation();

        ServiceAppLauncher serviceAppLauncher = new ServiceAppLauncher();
        serviceAppLauncher.appName = appNameStr;
        serviceAppLauncher.appUri = uri;
        // Qualified because the parameter shadows the field. The field must be set before run,
        // since the deferred launch reads it.
        CGabboMainActivity.this.browserUrl = browserUrl;
        serviceAppLauncher.run();
    }

    /**
     * Scans installed applications for the first package name containing appName; for example,
     * "spotify" matches "com.spotify.music". The result is reported by one message to
     * messageHandler.
     */
    private class ServiceAppLauncher implements Runnable {
        boolean found = false;
        String appName = "";
        String appUri = "";

        @Override
        public void run() {
            SoundTouchLogger.logWarning("GBO-MAINA", "* CJavaScriptInterface::showServiceApplication scanning installed packages");
            List<ApplicationInfo> packages;
            PackageManager pm;
            pm = getPackageManager();
            packages = pm.getInstalledApplications(0);
            // A single message is obtained and sent at most once. A match breaks out of the loop,
            // and the not-found branch fires only on the last index.
            final Message msg = messageHandler.obtainMessage();
            final Bundle bundle = new Bundle();

            // With an empty package list the loop never runs, no message is sent and nothing
            // launches.
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i) != null && packages.get(i).packageName.contains(appName)) {
                    launchIntent = null;
                    found = true;
                    // getLaunchIntentForPackage can return null, in which case
                    // startServiceApplication falls through to the name-based branches.
                    launchIntent = getPackageManager().getLaunchIntentForPackage(packages.get(i).packageName);
                    bundle.putBoolean("is_application_installed", found);
                    bundle.putBoolean("is_called_from_thread", true);
                    bundle.putString("service_app_name", appName);
                    bundle.putString("service_app_uri", appUri);
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                    break;

                } else if (i + 1 == packages.size()) {
                    // Reached only when the last package also fails to match. The uri is omitted
                    // because the installed flag is false.
                    bundle.putBoolean("is_application_installed", false);
                    bundle.putBoolean("is_called_from_thread", true);
                    bundle.putString("service_app_name", appName);
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * handles the results of the OAuth window and the auto AP setup activities
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 comes from showOAuthWindow. Codes 2 and 1 go to the session helper's auto AP
        // setup, and code 1 retries regardless of resultCode. Unknown codes are ignored.
        SoundTouchLogger.logInfo("GBO-MAINA", String.format("onActivityResult - RequestCode: %d, ResultCode: %d", requestCode, resultCode));
        switch(requestCode){
            case 2:
                AppContainer.getInstance().getSessionHelper().getAutoApSetup().onPlayServicesResult(resultCode);
                break;

            case 1:
                AppContainer.getInstance().getSessionHelper().autoApSetup.retry();
                break;

            case 0:
                // Restore the alpha to the content view (to be visible again) and set the
                // main background color to black
                setContentAlpha(1.0f);
                getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf){

        boolean portrait = false;
        SoundTouchLogger.logVerbose("Fragment", "onConfigurationChanged");

        // All orientation bookkeeping is skipped when the allow_rotation resource is false,
        // leaving lastOrientation and rotatedToLandscape unchanged. The superclass is still
        // called.
        if (getResources().getBoolean(R.bool.allow_rotation)) {
            rotatedToLandscape = false;
            portrait = conf.orientation == Configuration.ORIENTATION_PORTRAIT;

            // For example, with lastOrientation portrait and a new landscape configuration, the
            // flag is set, the blocker is shown because the orientation differs, and
            // lastOrientation becomes landscape.
            if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                SoundTouchLogger.logVerbose("GBO-MAINA", "Configuration Changed from portrait to landscape");
                rotatedToLandscape = true;
            }

            if (conf.orientation != lastOrientation) {
                if (webFragment != null) {
                    webFragment.setBlockerVisibility(true);
                }
            }

            if (portrait) {
                lastOrientation = Configuration.ORIENTATION_PORTRAIT;

            } else {
                lastOrientation = conf.orientation;
            }
        }

        super.onConfigurationChanged(conf);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Matches by substring on the release string, so any release containing "4.0.3" runs
        // without forced hardware acceleration.
        if (!Build.VERSION.RELEASE.contains("4.0.3")) {
            Window window = this.getWindow();
            if (window != null){
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        if (Build.VERSION.RELEASE.contains("4.1") || Build.VERSION.RELEASE.contains("4.0")) {
            AppLifecycle.legacyAndroid = true;
        }

        wasSleeping = false;
        setContentView(R.layout.main);

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them. commitAllowingStateLoss does not throw if state was already saved.
        if(savedInstanceState == null) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Create the WebView fragment, so we have access to the webview
            webFragment = new MainFragment();
            progressFragment = new LogoSpinnerFragment();

            // All three fragments share one container and are added in this order, with the splash
            // fragment added last.
            ft.add(R.id.webFragment, webFragment, "Web_Fragment");
            ft.add(R.id.webFragment, progressFragment, "wingnote_progress_fragment");
            ft.add(R.id.webFragment, new SplashFragment(), "Splash_Fragment");
            ft.commitAllowingStateLoss();
        }

        // Registers this instance with AppContainer before the helper is fetched and the listeners
        // below start using shared state.
        AppContainer.getInstance().setMainActivity(this);

        final View contentView = ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
        final MainActivityHelper helper = AppContainer.getInstance().getWebViewController();

        // Estimates keyboard visibility from the gap between root height and visible frame height.
        // For example, root 1920 and frame 0..1100 give 820 > 150, so keyboard shown. While open
        // it reports true on every layout pass, but reports false only once, guarded by
        // keyboardVisible.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int heightDiff = contentView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);
                if (heightDiff > 150) { // if more than 150 pixels, its probably a keyboard...
                    AppLifecycle.keyboardVisible = true;
                    helper.sendKeyboardEvent(true, contentView.getRootView().getHeight(), heightDiff);
                } else {
                    if(AppLifecycle.keyboardVisible) {
                        AppLifecycle.keyboardVisible = false;
                        helper.sendKeyboardEvent(false, contentView.getRootView().getHeight(), heightDiff);
                    }
                }
            }
        });

        this.logDeviceInfo("Phone");
        SoundTouchLogger.logWarning("GBO-MAINA", "* CGabboMainActivity::onCreate *");
    }

    @Override
    protected void onPause(){

        SoundTouchLogger.logInfo("GBO-MAINA", "onPause");

        // Marks the activity not ready before anything else in the pause path.
        MainActivityHelper.clearReady();
        rotatedToLandscape = false;
        MainActivityHelper helper = AppContainer.getInstance().getWebViewController();

        // appSleep is skipped while OAuth is in progress, so returning from the OAuth window does
        // not send a matching appWake.
        if ((helper != null) && AppLifecycle.appReady && !AppLifecycle.oauthInProgress) {
            helper.sendAppState("appSleep");
            wasSleeping = true;
        }
        // Unregister from preference change events
        getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1001 is forwarded to PermissionManager. Other codes go to the superclass and
        // are logged.
        switch(requestCode) {
            case 1001:
                PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                SoundTouchLogger.logDebug("GBO-MAINA", "onRequestPermissionsResult: Handled an unknown permission result " + requestCode + "permissions: " + permissions.toString());
                break;
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        SoundTouchLogger.logInfo("GBO-MAINA", "onRestart");
        // Runs only when returning from stopped, undoing the showBlocker done in onStop, before
        // onStart calls resetBlocker.
        MainActivityHelper.hideBlocker();
    }

    @Override
    protected void onResume(){
        super.onResume();
        SoundTouchLogger.logInfo("GBO-MAINA", "onResume");

        // Marks the activity ready first, undoing clearReady from onPause, before any restore or
        // wake handling.
        MainActivityHelper.markReady();
        if(rotatedToLandscape) {
            restoreSession();
        }

        MainActivityHelper helper = AppContainer.getInstance().getWebViewController();

        // Reset the navigation after waking up
        if ((helper != null) && AppLifecycle.appReady && wasSleeping) {
            helper.sendAppState("appWake");
            AppContainer.getInstance().getNavigator().resetNavigation();
        }

        // Cleared unconditionally so a later resume without a matching sleep sends no appWake.
        wasSleeping = false;

        // Register to preference change events
        getSharedPreferences("GABBO_PREF", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // Sending broadcast for enabling notification
        sendBroadcast(new Intent().setAction("com.tellalin.soundtouch.ENABLE_NOTIFICATION").setPackage(getApplicationContext().getPackageName()));

        // Timer runs to perform the actions from native code
        this.startNativeMessagePolling();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intent broadcast = null;
        if ("selectedDevice".equals(key)) {
            broadcast = new Intent().setAction("com.tellalin.soundtouch.DATA_SELECTED_DEVICE")
                    .putExtra("data", sharedPreferences.getString(key, ""))
                    .setPackage(getApplicationContext().getPackageName());
        }
        else if ("sourceData".equals(key)) {
            broadcast = new Intent().setAction("com.tellalin.soundtouch.DATA_FEATURE_LIST")
                    .putExtra("data", sharedPreferences.getString(key, ""))
                    .setPackage(getApplicationContext().getPackageName());
        }

        if(broadcast != null) {
            sendBroadcast(broadcast);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        SoundTouchLogger.logInfo("GBO-MAINA", "onStart");
        MainActivityHelper.resetBlocker();
    }

    @Override
    protected void onStop(){
        SoundTouchLogger.logInfo("GBO-MAINA", "onStop");
        // Shows the blocker while stopped. onRestart hides it on return.
        MainActivityHelper.showBlocker();
        super.onStop();
    }
}
