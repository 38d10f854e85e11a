package com.tellalin.soundtouch.android.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for the main activity: sets up the web view, loads the html content
 * and sends JSON messages to the page.
 */
public class MainActivityHelper {
    /**
     * Set in initialize; many methods dereference it without a check, so initialize must be called
     * before them.
     */
    private CGabboMainActivity activity = null;

    /**
     * Static, so it is shared by every helper; assigned from the session helper in initialize,
     * bound to the current WebView in loadHtmlFiles and used by sendJsonToPage.
     */
    private static WebAppBridge nativeBridge;
    private PackageManager packageManager = null;
    /**
     * Volatile because attachWebView polls it on the calling thread while destroyWebView's
     * UI-thread runnable sets it to null.
     */
    volatile WebView webView = null;
    /**
     * Polled by WaitForLoadTask; a queued page load stays pending until markReady sets it.
     */
    private static boolean ready;
    private static boolean blockerActive;
    boolean loading = true;

    MainActivityHelper() {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::CGabboMainActivityHelper *");

    }

    /**
     * After this, a later loadHtmlFiles waits in its background task until markReady is called
     * again.
     */
    public static void clearReady() {
        ready = false;
        AppLifecycle.postEvent(80);
    }

    public static void hideBlocker() {
        blockerActive = false;
        AppLifecycle.postEvent(91);
    }

    public static void markReady() {
        ready = true;
        AppLifecycle.postEvent(81);
    }

    /**
     * Unlike hideBlocker, it clears the flag without posting an event.
     */
    public static void resetBlocker() {
        blockerActive = false;
    }

    public static void showBlocker() {
        blockerActive = true;
        AppLifecycle.postEvent(90);
    }

    /**
     * Returns the text after the last dot of the version name, e.g. "3.1.42" gives "42"; a name
     * without a dot is returned whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    private String getMinorVersion() {
        String version =  getVersionName();
        int pos = version.lastIndexOf(".");
        return version.substring(pos+1);
    }

    /**
     * Reads the "extver" manifest meta-data entry. Returns null when the package manager is not
     * set, the package lookup fails, or the application has no meta-data bundle (the
     * NullPointerException is caught and logged).
     */
    private String getExtendedVersion() {

        String extendedVer = null;

        try {
            if (packageManager != null) {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                extendedVer = metaData.getString("extver");
            }
        } catch (PackageManager.NameNotFoundException nnf) {
            SoundTouchLogger.logDebugException("GBO-MAINH", "Failed to load meta-data, NameNotFound: " , nnf);
        } catch (NullPointerException npe) {
            SoundTouchLogger.logDebugException("GBO-MAINH", "Failed to load meta-data, NullPointer: " , npe);
        }

        SoundTouchLogger.logInfo("GBO-MAINH", "Extended Version Info =  " + extendedVer);
        return extendedVer;
    }

    /**
     * Appends the manufacturer, the model with runs of whitespace turned into hyphens (e.g. "Pixel
     * 7 Pro" becomes "DeviceModel/Pixel-7-Pro"), and a per-install UUID. Empty or null
     * manufacturer or model values are skipped.
     */
    private String buildUserAgent(String ua)
    {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::getUserAgentString *");

        String uuid = AppLifecycle.getPreference("user_agent_uuid");
        // The UUID is generated once and kept in preferences, so the same id is reused on later
        // launches.
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            AppLifecycle.setPreference("user_agent_uuid", uuid);
        }

        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.length() > 0)
        {
            ua += " Manufacturer/" + manufacturer;
        }

        String model = Build.MODEL;
        if (model != null && model.length() > 0)
        {
            model = model.replaceAll("\\s+","-");
            ua += " DeviceModel/" + model;
        }

        ua += " SOUNDTOUCH_MOBILE_APP/" + uuid;

        return ua;
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void configureWebView()
    {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::initWebview *");

        webView.setWebChromeClient(new WebChromeClient() {
            // log console messages with passwords masked
            @Override
            public boolean onConsoleMessage (ConsoleMessage msg) {
                // Replaces password="value" followed by a space with a placeholder before logging;
                // if anything throws, the trace is printed and true is returned to mark the
                // message as handled.
                try {
                    SoundTouchLogger.logInfo("GBO-WEB",
                            msg.message().replaceAll("password=\"\\S+\" ", "password=xxxxxxxx "));
                    return super.onConsoleMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();


        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        String ua = webSettings.getUserAgentString();
        ua = buildUserAgent(ua);
        webSettings.setUserAgentString(ua);

        // Universal access from file URLs is only available from API 16 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // for android 4.4 we can use web content debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try {
                ApplicationInfo appInfo = AppContainer.getInstance().getContext().getPackageManager()
                        .getApplicationInfo(AppContainer.getInstance().getContext().getPackageName(), 0);
                // Content debugging is switched on only for debuggable builds.
                boolean debug = (0 != (appInfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
                if (debug){
                    // works only on 4.4+ devices
                    Class<?> webview = Class.forName("android.webkit.WebView");
                    // getMethod throws when the method does not exist, which jumps to the empty
                    // catch and leaves debugging off.
                    webview.getMethod("setWebContentsDebuggingEnabled", Boolean.TYPE);
                    Method[] methods = webview.getDeclaredMethods();
                    for (int i = 0; i< methods.length; i++){
                        if (methods[i].getName().contentEquals("setWebContentsDebuggingEnabled")){
                            methods[i].invoke(webview, true);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        // Passing true also removes the cache's disk files.
        webView.clearCache(true);
    }

    public static boolean isBlockerShown() {
        return blockerActive;
    }

    /**
     * Compares the current minor version with the stored one. On first run it stores the value and
     * returns false; when they differ it stores the new value and returns true, e.g. stored "41"
     * and current "42" returns true and later calls return false.
     */
    private boolean isNewAppVersionInstalled() {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::isNewAppVersionInstalled *");
        String version =  getMinorVersion();
        String prevVersion = AppLifecycle.getPreference("version_minor_num");
        if (prevVersion != null) {
            if (!version.equals(prevVersion)) {
                AppLifecycle.setPreference("version_minor_num",version); // now update the version
                return true;
            }
        } else {
            AppLifecycle.setPreference("version_minor_num",version); // initialize the version
        }
        return false;
    }

    private synchronized void loadHtmlFiles(final String dirName, final String indexHtmlFileName, final boolean deleteOldDir)
    {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::loadHtmlFiles *");


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                SoundTouchLogger.logWarning("GBO-MAINH", "* 10 *");
                // Binds the bridge to the current view before the page is loaded.
                nativeBridge.setWebView(webView);

                String indexFileLocation = FilesUnarchiver.getUnzipDir(dirName).getAbsolutePath() + "/" + indexHtmlFileName;
                String indexUrl = "file://" + indexFileLocation;

                SoundTouchLogger.logInfo("GBO-MAINH", "Path to index file is: " + indexUrl);

                // "#.##" keeps at most two decimals; locales that format with a comma are turned
                // back to a dot below, e.g. "5,25" becomes "5.25".
                DecimalFormat df = new DecimalFormat("#.##");
                double screenSize = getScreenSize(activity.getWindowManager().getDefaultDisplay());
                String roundedScreenSize = df.format(screenSize);
                String protocolVersion = Integer.toString(getVersionCode());
                String formattedScreenSizeStr = roundedScreenSize.replace(',', '.');
                // The tablet parameter is taken from the allow_rotation resource, so tablet=1
                // exactly when rotation is allowed.
                boolean isTab = activity.getResources().getBoolean(R.bool.allow_rotation);
                String native_version = getVersionName();
                String ext_version = getExtendedVersion();

                // screen size is passed in inches
                StringBuilder sb = new StringBuilder(indexUrl);
                sb.append("?protocol_version=").append(protocolVersion);
                sb.append("&native_version=").append(native_version);
                // A null extended version is appended as the text "null".
                sb.append("%20").append(ext_version);
                sb.append("&tablet=").append(isTab?1:0);
                sb.append("&screen_size=").append(formattedScreenSizeStr);

                // deviceInfo JSON-RPC message
                JSONObject deviceInfo;
                try {
                    deviceInfo = new JSONObject();
                    deviceInfo.put("MANUFACTURER" , Build.MANUFACTURER);
                    deviceInfo.put("PRODUCT" , Build.PRODUCT);
                    deviceInfo.put("MODEL" , Build.MODEL);
                    deviceInfo.put("BRAND" , Build.BRAND);
                    deviceInfo.put("DEVICE" , Build.DEVICE);

                    JSONObject deviceReq = new JSONObject();
                    deviceReq.put("method", "deviceInfo");
                    deviceReq.put("params", deviceInfo);
                    deviceReq.put("id", JSONObject.NULL );

                    // The request object is appended as its JSON text; if building it throws, the
                    // deviceInfo parameter is left out and the URL is still loaded.
                    sb.append("&deviceInfo=").append(deviceReq);

                } catch (JSONException e) {
                    SoundTouchLogger.logDebugException("GBO-MAINH", "Problem in creating Device Info JSON object!",e);
                }
                // add authentication server value
                AppContainer.getInstance().getServerSettings().load();

                String value = AppLifecycle.getPreference("authServer");
                if (value == null) {
                    // The preference must hold an integer string, because Integer.valueOf parses
                    // it below; an unset value becomes "0".
                    value = "0"; // value is not set
                }
                SoundTouchLogger.logInfo("GBO-MAINH", String.format("authServer value is %s",value));
                sb.append("&authServer=").append(value);

                // add fv value
                String key = SecretStore.getFv(Integer.valueOf(value));
                // The fv value is looked up by the authServer number and appended as it is.
                sb.append("&fv=").append(key);
                SoundTouchLogger.logInfo("GBO-MAINH", "Added the fv values");

                // add loggingLevel (on page side)
                value = AppLifecycle.getPreference("loggingLevel");
                if (value != null) {
                    SoundTouchLogger.logInfo("GBO-MAINH", "loggingLevel value is found in the preferences");
                    sb.append("&loggingLevel=").append(value);
                } else {
                    SoundTouchLogger.logInfo("GBO-MAINH", "No loggingLevel value present in the preferences");
                }
                // add disableUpdate value (on page side)
                value = AppLifecycle.getPreference("disableUpdates");
                if (value != null) {
                    SoundTouchLogger.logInfo("GBO-MAINH", "disableUpdates value found in preferences");
                    sb.append("&disableUpdates=").append(value);
                } else {
                    SoundTouchLogger.logInfo("GBO-MAINH", "No disableUpdates value present in preferences.");
                }


                final String indexHtmlFilePath = sb.toString();

                SoundTouchLogger.logWarning("GBO-MAINH","html index file to load: "+indexHtmlFilePath);

                // Exposes the bridge to page scripts under the name "Native".
                webView.addJavascriptInterface(nativeBridge, "Native");
                webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

                // The task waits for the ready flag off the UI thread, then finishLoadingHtml runs
                // on the UI thread.
                WaitForLoadTask task = new WaitForLoadTask();
                task.execute(new LoadParams(indexHtmlFilePath, dirName, deleteOldDir));
            }
        });
    }

    /**
     * A non-null dirName names content that is already unpacked. If the app version is unchanged
     * it is loaded at once; otherwise the archive is unzipped into a new folder with finished set,
     * which handleUpdate passes on as deleteOldDir so the old folder is removed. With a null
     * dirName the legal assets are unpacked and the archive goes into the stored curr_dir or a new
     * folder.
     */
    void loadUi(String dirName, String indexHtmlFileName, boolean deleteOldDir) {


        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::loadUI *");

        // Epoch milliseconds, used as a new folder name such as "1700000000000".
        long time = Calendar.getInstance().getTime().getTime();

        if (dirName != null) {
            if(!isNewAppVersionInstalled()) {
                loadHtmlFiles(dirName, indexHtmlFileName, deleteOldDir); // we synchronize calls in that method
            } else {
                // new app version: unzip the content into a new folder and reload the web view
                FilesUnarchiver.UnzipRequest req = new FilesUnarchiver.UnzipRequest();
                req.folderName = Long.toString(time);
                req.finished = true;
                FilesUnarchiver.unzipInBackground(req, activity.getApplicationContext(), AppContainer.getInstance().getMainFragment());
            }
        } else {
            if (activity != null) {
                FilesUnarchiver.unpackAssets(activity.getApplicationContext(), "legal");
                FilesUnarchiver.UnzipRequest req = new FilesUnarchiver.UnzipRequest();

                // use the stored dir if there is one, else a new one
                String storedDir = AppLifecycle.getPreference("curr_dir");
                if (storedDir == null) {
                    req.folderName = Long.toString(time);
                } else {
                    req.folderName = storedDir;
                }

                // Stores the minor version so the next isNewAppVersionInstalled does not report an
                // upgrade.
                AppLifecycle.setPreference("version_minor_num",getMinorVersion()); // initialize the version
                FilesUnarchiver.unzipInBackground(req, activity.getApplicationContext(), AppContainer.getInstance().getMainFragment());
            }
        }
    }

    /**
     * Synchronized so messages from different threads reach the bridge one at a time.
     */
    public synchronized void sendJsonToPage(final JSONObject json) {
        nativeBridge.sendToJs(json);
    }

    /**
     * The updater is prepared and stopped before the WebView is destroyed and the activity
     * finished.
     */
    void exitApp() {
        GabboServiceController updater = AppContainer.getInstance().getUpdater();
        updater.prepareForExit();
        updater.stopService();
        onServiceExiting();
    }

    void handleBackPressed()
    {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::onBackPressed *");
        SoundTouchLogger.logInfo("GBO-MAINH", "onBackPressed()");
        // The same event is posted when the unzip error dialog is dismissed with OK.
        AppLifecycle.postEvent(99);
    }

    /**
     * Sends a keyboardEvent notification with a null id, so the page sends no reply.
     */
    public void sendKeyboardEvent(boolean visible, int height, int diffHeight) {

        SoundTouchLogger.logWarning("GBO-MAINH", "* CJavaScriptInterface::sendKeyboardEvent Keyboard visibility = " + visible);

        /*
         * { "method": "keyboardEvent",
         *   "params": { "visible": VISIBLE,  "height": HEIGHT, "diffHeight": DIFFHEIGHT }
         * }
         */

        try {
            JSONObject params = new JSONObject();
            params.put("visible", visible);
            params.put("height", height);
            params.put("diffHeight", diffHeight);

            JSONObject json = new JSONObject();
            json.put("method","keyboardEvent");
            json.put("params", params);
            json.put("id", JSONObject.NULL );

            sendJsonToPage(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a JSON-RPC response to the pending OAuth request, reusing AppLifecycle.oauthRequestId
     * as its id; a null URI is sent as callbackURL null. oauthInProgress is cleared only after the
     * message is sent, so it stays set when building the JSON throws.
     */
    public void sendOAuthResult(String callbackUri) {

        if (callbackUri != null) {
            SoundTouchLogger.logWarning("GBO-MAINH", "* CJavaScriptInterface::sendOAuthResult Callback URL = " + callbackUri);
        }

        /*
         * { "result": { "callbackURL": CALLBACK_URL },
         *   "error" : null,
         *   "id": ID
         * }
         */

        try {

            JSONObject result = new JSONObject();
            if (callbackUri != null) {
                result.put("callbackURL", callbackUri);
            } else {
                result.put("callbackURL", JSONObject.NULL );
            }

            JSONObject json = new JSONObject();
            json.put("result", result);
            json.put("error", JSONObject.NULL );
            json.put("id", AppLifecycle.oauthRequestId);

            sendJsonToPage(json);
            AppLifecycle.oauthInProgress = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the WebView with the destroyed flag set, posts event 4, releases the container,
     * shuts the logger down and finishes the activity; an exception from the release is printed
     * and does not stop the finish.
     */
    public synchronized void onServiceExiting() {

        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::serviceExiting *");

        destroyWebView(true);
        AppLifecycle.postEvent(4);


        try {

            AppContainer.releaseInstance();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        SoundTouchLogger.logWarning("GBO-MAINH", "************ CALLING FINISH *************");
        SoundTouchLogger.shutdown();
        activity.finish();
    }

    /**
     * data must be a FilesUnarchiver.UnzipRequest, or the cast throws. Error code 0 loads
     * index.html from the unzipped folder, passing finished as deleteOldDir; any other code is
     * used as the string resource id of the dialog title.
     */
    public void handleUpdate(Observable observable, Object data) {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::update *");

        FilesUnarchiver.UnzipRequest req = (FilesUnarchiver.UnzipRequest)data;
        if (req.errorCode == 0)
        {
            // no errors occurred
            loadHtmlFiles(req.folderName, "index.html", req.finished);
        }
        else
        {
            // remove download progress dialog
            AppContainer.getInstance().getNavigator().hideSpinner();

            new AlertDialog.Builder(activity)
                    .setTitle(getStringResource(req.errorCode))
                    .setPositiveButton(R.string.Ok_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLifecycle.postEvent(99);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Does nothing while no WebView exists; otherwise the state string becomes the method name of
     * a notification with null params and id.
     */
    public synchronized void sendAppState(final String state)
    {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::appCurrentState *");

        if (webView == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try
        {
            json.put("method", state);
            json.put("params", JSONObject.NULL);
            json.put("id", JSONObject.NULL);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        sendJsonToPage(json);
    }

    // creates the webview and attaches it to the fragment's placeholder; destroyWebView removes it again
    void attachWebView(MainFragment fragment) {
        // Blocks the calling thread, checking every 50 ms, until a previous WebView has been
        // cleared by destroyWebView's UI-thread runnable.
        try {
            while (webView != null) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FrameLayout placeHolder = fragment.getView().findViewById(R.id.webview_placeholder);

        if (webView == null) {

            webView = new WebView(AppContainer.getInstance().getMainActivity());
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            configureWebView();

            placeHolder.addView(webView);
            // Resetting the flag lets destroyWebView act on the new view.
            destroyed = false;
        }

        // On back key up the page gets a buttonPress message for "back" with event buttonUp and
        // the key is consumed; key down and other keys fall through to default handling.
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainFragment::onKey KEYCODE_BACK *");
                        JSONObject json = new JSONObject();
                        //buttonPress -buttonDown and buttonUp -modifierList,button, event
                        try {
                            JSONObject params = new JSONObject();
                            params.put("button", "back");
                            params.put("event", "buttonUp");
                            json.put("method", "buttonPress");
                            json.put("params", params);
                            json.put("id", JSONObject.NULL);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AppContainer.getInstance().getSessionHelper().sendToJs(json);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * After a call with destroy true, later calls return at once until attachWebView clears the
     * flag; with false the view is still destroyed but the flag stays false. The view is removed
     * and destroyed on the UI thread, and setting webView to null there releases a waiting
     * attachWebView. With no activity the view is not removed.
     */
    void destroyWebView(boolean destroy) {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::destroyCurrentWebview *");
        // destroys each webview only once, on the UI thread
        if (destroyed) {
            SoundTouchLogger.logWarning("GBO-MAINH", "will NOT destroy webview");
            return;
        }
        SoundTouchLogger.logWarning("GBO-MAINH", "will destroy webview");
        destroyed = destroy;

        if (webView == null) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                    webView.destroy();
                    webView = null;
                }
            });
        }

    }
    private boolean destroyed = false;



    public String getStringResource(int resId) {
        return activity.getResources().getString(resId);
    }

    /**
     * Holds the metrics from the last getScreenSize call.
     */
    DisplayMetrics displayMetrics;


    /**
     * Computes the diagonal in inches by Pythagoras on width/xdpi and height/ydpi; e.g. 1080 x
     * 1920 pixels at 420 dpi gives about 2.571 and 4.571 inches and a diagonal of about 5.245.
     */
    public double getScreenSize(Display display) {
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        double x = Math.pow(displayMetrics.widthPixels/displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels/displayMetrics.ydpi, 2);
        double screenInches = Math.sqrt(x+y);
        SoundTouchLogger.logInfo("GBO-MAINH", "Screen size = " + screenInches);
        return screenInches;
    }

    /**
     * Returns 0 when the package manager is not set or the lookup fails; loadHtmlFiles sends it as
     * protocol_version.
     */
    int getVersionCode() {
        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::getVersionCode *");
        int versionCode = 0;
        try {
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SoundTouchLogger.logDebugException("GBO-MAINH", "Problem in retrieving version Code!",e);
        }
        SoundTouchLogger.logInfo("GBO-MAINH", "Application Version Code =  " + versionCode);
        return versionCode;
    }

    /**
     * Returns "" when the package manager or activity is not set or the lookup fails.
     */
    String getVersionName() {

        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::getVersionName *");
        String versionName = "";

        try {
            if (packageManager != null && activity != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException n) {
            SoundTouchLogger.logDebugException("GBO-MAINH", "Problem in retrieving version name!",n);
        }

        SoundTouchLogger.logInfo("GBO-MAINH", "Application Version Name =  " + versionName);
        return versionName;

    }

    WebView getWebView() {
        return webView;
    }

    /**
     * Must run before the other methods: sets the activity, package manager and bridge, and
     * registers this helper with the updater.
     */
    void initialize() {

        SoundTouchLogger.logWarning("GBO-MAINH", "* CGabboMainActivityHelper::initialize *");

        activity = AppContainer.getInstance().getMainActivity();

        packageManager = activity.getPackageManager();

        AppContainer.getInstance().getUpdater().initialize(this);

        nativeBridge = AppContainer.getInstance().getSessionHelper();
        AppLifecycle.stopped = false;
    }

    /**
     * Runs on the UI thread from WaitForLoadTask. The view is hidden while loading until the
     * fragment's setBlockerVisibility makes it visible again.
     */
    void finishLoadingHtml(String url, String dirName, boolean deleteOldDir) {
        SoundTouchLogger.logInfo("GBO-MAINH", "loadHtmlFilesAfterOnResume");
        webView.loadUrl(url);
        webView.setVisibility(View.INVISIBLE);
        if (deleteOldDir) {
            // delete old directory after html initialization
            FilesUnarchiver.deleteRecursively(FilesUnarchiver.getUnzipDir(AppLifecycle.getPreference("curr_dir")));
        }
        // update current folder after new content unzipped
        AppLifecycle.setPreference("curr_dir",dirName);
    }

    /**
     * Polls the static ready flag every 100 ms in the background; onPostExecute runs on the UI
     * thread, so the load happens there.
     */
    class WaitForLoadTask extends AsyncTask<LoadParams, Void, LoadParams> {
        @Override
        protected LoadParams doInBackground(LoadParams... params) {
            while (!ready) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            SoundTouchLogger.logInfo("GBO-MAINH", "exiting doInBackground!");
            return params[0];
        }

        @Override
        protected void onPostExecute(LoadParams param) {
            if (param != null) {
                finishLoadingHtml(param.url, param.dirName, param.deleteOldDir);
            }
            super.onPostExecute(param);
        }
    }

    /**
     * Carries the built URL, the folder the content was loaded from and whether the previous
     * folder is to be deleted.
     */
    static class LoadParams {
        private String url;
        boolean deleteOldDir;
        String dirName;

        public LoadParams(String url, String dirName, boolean deleteOldDir) {
            this.url = url;
            this.dirName = dirName;
            this.deleteOldDir = deleteOldDir;
        }

    }
}
