/*
 * Connects the page running in the WebView to native code. JavaScript calls appSend with a JSON
 * message whose "method" field picks one branch, which may read or write preferences, manage web
 * sockets kept in socketMap by uID, start a GUI download, install or reload, open URLs or apps, or
 * queue a network request. Replies and notifications are built as JSON objects and passed to
 * dispatchToWebView. That method gates them on htmlReady, deviceListRequested and a force flag,
 * adds them to a WebViewMessageQueue and signals the page, which collects them through runQueue.
 * The install and reload flows clear htmlReady and deviceListRequested. A later htmlReady message
 * turns htmlReady back on and sends the pending install result and any cached inbound URI.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.codebutler.android_websockets.WebSocketClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the JavaScript of the web UI and the native app: it processes the
 * messages sent from JavaScript, queues responses for the web view, manages the web
 * sockets opened on behalf of the page and handles GUI downloads and installs.
 */
public class WebAppBridge {
    /**
     * Tag for log lines the page sends through the "log" method; TAG below is used for the
     * bridge's own logging.
     */
    public static final String TAGW = "GBO-LOGWEB";
    public static final String TAG = "GBO-JSNTF";
    /**
     * The "type" parameter of updateSetting is upper-cased with Locale.US before the switch, so
     * these constants must stay upper case to match.
     */
    public static final String TYPE_PERMISSION = "PERMISSION";
    public static final String TYPE_SETTING = "SETTING";
    /**
     * The Web View.
     */
    protected WebView webView;
    /**
     * The Web sockets.
     */
    protected static HashMap<String, WebSocketClient> socketMap = new HashMap<String, WebSocketClient>();
    /**
     * Signaling when network is available
     */
    private boolean networkAvailable = false;
    /**
     * Used to flag whether Get Device List event has been requested
     */
    private boolean deviceListRequested = false;
    /**
     * Used to flag whether Hrms list events have been requested
     */
    private static boolean hrmsListening = false;
    /**
     * Created on demand by canPerformAutoAPSetup and updateSetting. canPerformAutoAPSetup closes
     * it and sets it back to null once it has replied directly, so it can be null at any time.
     */
    protected LocationSettingsManager autoApSetup;
    /**
     * Set to null by close(). After that, dispatchToWebView logs and drops messages instead of
     * enqueueing them.
     */
    private WebViewMessageQueue messageQueue;

    /**
     * Static, so it is shared by every bridge instance. storeInboundUri holds only the latest URI,
     * and sendCachedInboundUri clears it once sent.
     */
    private static String cachedInboundUri;

    /**
     * The queue is created here and lives until close(). runQueue and dispatchToWebView both rely
     * on it.
     */
    protected WebAppBridge() {
        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::CJavaScriptInterface *");
        messageQueue = new WebViewMessageQueue();
    }

    /**
     * This only indicates if we can send Hrms list updates to js. It does not
     * mean that we have received the Hrms list.
     *
     * @return boolean
     */
    public static boolean canSendServerListToJs() {

        // This static flag is set by getHrmsList and cleared by stopHrmsUpdates and installNewGui.
        // If an install fails, the flag is forced back to true.
        return hrmsListening;
    }

    /**
     * Close the web sockets.
     *
     * @throws java.io.IOException Signals that an I/O exception has occurred.
     */
    public static void closeSockets() throws IOException {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::closeSockets *");

        // Uses the same monitor as the socketCreate, socketSend and socketClose branches and
        // socketDisconnected, so no socket is added or looked up while the map is being emptied.
        synchronized (socketMap) {
            Iterator<Map.Entry<String, WebSocketClient>> iterator;

            iterator = socketMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, WebSocketClient> entry = iterator.next();
                WebSocketClient webSocketClient = entry.getValue();

                SoundTouchLogger.logWarning(TAG, "Removing " + entry.getKey() + " = " + webSocketClient);
                // Each client is disconnected before it leaves the map. Removing through the
                // iterator avoids a ConcurrentModificationException during the loop.
                webSocketClient.disconnect();
                iterator.remove();

            }
            socketMap.clear();
        }
    }

    /**
     * Zip the logfiles
     *
     * @return The zipped file.
     */
    private File zipLogs() {
        ZipOutputStream zipOut = null;
        BufferedInputStream in = null;

        File result = null;
        // The logs folder sits under the app-specific external files directory. The archive is
        // written into the same folder it reads from.
        String directory = AppContainer.getInstance().getContext().getExternalFilesDir(null).toString() + "/SoundTouchLogs";
        File dir = new File(directory);

        // If the folder is not a directory, the method returns null and the sendLogs branch stops
        // without opening a mail chooser.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            try {

                // Opening with FileOutputStream truncates any archive left from an earlier run.
                // The loop below skips that file by name so the archive does not try to include
                // itself.
                zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(directory + "/SoundTouchLogs.zip")));
                byte[] buffer = new byte[2048];

                for (File file : files) {
                    //Don't zip an earlier SoundTouchLogs.zip, it is being overwritten.
                    if (file.getName().equals("SoundTouchLogs.zip")) {
                        continue;
                    }
                    in = new BufferedInputStream(new FileInputStream(file), 2048);
                    zipOut.putNextEntry(new ZipEntry(file.getName()));
                    int len;
                    while ((len = in.read(buffer, 0, 2048)) != -1) {
                        zipOut.write(buffer, 0, len);
                    }
                    in.close();
                }

                // result is set only after close() succeeds. Any exception while opening, reading
                // or writing leaves it null.
                zipOut.close();
                result = new File(directory + "/SoundTouchLogs.zip");

            } catch (Exception e) {
                // On failure, both the current input stream and the archive are closed without
                // letting a second exception escape.
                closeQuietly(in);
                closeQuietly(zipOut);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Closes the stream if it is non-null. Any exception from close() is logged and swallowed so
     * cleanup cannot throw.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            SoundTouchLogger.logInfo("Exception thrown closing stream: ", e.toString());
        }
    }

    /**
     * Gets the local ip address.
     *
     * @param context
     * @return The ip address.
     */
    public static String getLocalIpAddress(Context context) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::getLocalIpAddress *");

        String addressStr = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int address = info.getIpAddress();
        // An address of 0 means Wi-Fi has no address. The method then returns null instead of a
        // dotted string.
        if (address != 0) {
            addressStr = String.format("%d.%d.%d.%d", (address & 0xff), (address >> 8 & 0xff), (address >> 16 & 0xff),
                    (address >> 24 & 0xff));
            SoundTouchLogger.logDebug(TAG, "Local Ip Address: " + addressStr);
        }
        return addressStr;
    }

    /**
     * Sends the inbound URI that was cached before the page was ready, if any.
     */
    private void sendCachedInboundUri() {
        // Sent at most once: the field is cleared after sendInboundUri. processHtmlReady sets
        // htmlReady first, so the non-forced message passes the gate in dispatchToWebView.
        if (cachedInboundUri != null) {
            SoundTouchLogger.logInfo(TAG, "Sending the cached deeplink URI");
            sendInboundUri(cachedInboundUri);
            cachedInboundUri = null;
        }
    }

    /**
     * Hide progress.
     */
    private void hideProgress() {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::hideProgress *");
        // Reached from the delayed thread in processHtmlReady, not from the UI thread directly.
        AppContainer.getInstance().getNavigator().hideSpinner();
    }

    /**
     * Returns whether the passed-in JSON object (from the webview JS) has the method name
     *
     * @param jsObj The jsObj
     * @param methodName method name.
     * @return Is this recognized as a method we know.
     */
    private boolean isMethod(JSONObject jsObj, String methodName) {
        boolean ret = false;
        String methodStr = null;

        try {
            // JSONObject.get throws JSONException when "method" is missing. That is caught below,
            // so objects without a method, such as plain result replies, count as no match.
            methodStr = (String) jsObj.get("method");
            if (methodStr == null) {
                ret = false;
            } else if (methodStr.equals(methodName)) {
                ret = true;
            }

        } catch (JSONException e) {
            SoundTouchLogger.logInfo(TAG, "No method name in js obj! It's ok!");
        }

        return ret;
    }

    /**
     * Process html ready.
     *
     * @param keepAwake The keepAwake value from the Html SDK
     * @param msgId The msgId returned in the JS message
     */
    private void processHtmlReady(boolean keepAwake, int msgId) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::processHtmlReady *");

        // This must come before the sends below. sendMessage with false and sendInboundUri are
        // non-forced, so dispatchToWebView delivers them only once htmlReady is true.
        AppLifecycle.htmlReady = true;

        TouchWakeHelper.runTouchWakeWorkaround();

        // installNewGui sets guiInstallPending after loading the new UI. The success notice with
        // id 100 goes out once, on the first htmlReady that follows.
        if (AppLifecycle.guiInstallPending) {
            sendMessage(100, "gui_install_success", false);
            AppLifecycle.guiInstallPending = false;
        }

        //Hide progress
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    SoundTouchLogger.logDebug(TAG, e.getMessage());
                }

                AppContainer.getInstance().getWebViewController().loading = false;
                hideProgress();
            }
        }).start();

        //Apply the keep-awake request of the page
        AppContainer.getInstance().getMainActivity().setScreenAwake(keepAwake);
        // Runs after the page reported ready, together with the cached inbound URI below.
        AppContainer.getInstance().getDeeplinkConfig().applyCachedConfig();

        //Send the cached inboundURI if exist
        sendCachedInboundUri();
    }

    /**
     * Removes a socket from the list.
     *
     * @param uid the uid
     */
    public static void removeFromSocketList(String uid) {

        // Removes the entry without disconnecting the client. socketClose and closeSockets
        // disconnect before removing.
        if (socketMap.containsKey(uid)) {
            socketMap.remove(uid);
        }
    }

    /**
     * Send an error or a message.
     */
    private void sendResponse(boolean isError, int msgId, String msg, boolean addToQueueIfNecessary) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::sendErrorOrMessage *");

        try {
            // The result has the shape {"method":"error" or
            // "message","params":{"id":msgId,"sid":msg},"id":null}. For example, sendError(151,
            // "gui_install_fail", false) yields
            // {"method":"error","params":{"id":151,"sid":"gui_install_fail"},"id":null}.
            JSONObject resultsObj = new JSONObject();
            resultsObj.put("id", msgId);
            resultsObj.put("sid", msg);

            JSONObject jsObj = new JSONObject();
            if (isError) {
                jsObj.put("method", "error");
            } else {
                jsObj.put("method", "message");
            }
            jsObj.put("params", resultsObj);
            jsObj.put("id", JSONObject.NULL);

            // addToQueueIfNecessary is passed as the force flag, so false makes delivery depend on
            // htmlReady.
            dispatchToWebView(jsObj, addToQueueIfNecessary);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles all of the calls from javascript.
     *
     * @param appReceiveObj the jsonobject
     */
    @JavascriptInterface
    public void appSend(String appReceiveObj) {

        // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
        // thread. That is why UI work further down is handed to other components or threads.
        SoundTouchLogger.logInfo(TAG, "* CJavaScriptInterface::appSend " + appReceiveObj);

        try {
            // Malformed JSON or a missing "method" throws. The outer catch only logs it, and the
            // page receives no reply. Method names are compared case-insensitively, and the first
            // matching branch returns.
            JSONObject jsObj = new JSONObject(appReceiveObj);
            String appCommVal = (String) jsObj.get("method");
            SoundTouchLogger.logInfo(TAG, "APPCOMM: methodName = " + appCommVal);

            if (appCommVal.equalsIgnoreCase("locale")) {
                return;
            }

            // The reply {"result": stored value or "", "error": "", "id": msgId} is forced, so it
            // reaches the page even before htmlReady.
            if (appCommVal.equalsIgnoreCase("getData")) {
                JSONObject paramObj = jsObj.getJSONObject("params");

                String key = paramObj.getString("name");
                int msgId = jsObj.getInt("id");
                String value = AppLifecycle.getPreference(key);

                JSONObject resultsObj = new JSONObject();
                resultsObj.put("result", ((value == null) ? "" : value));
                resultsObj.put("error", "");
                resultsObj.put("id", msgId);

                dispatchToWebView(resultsObj, true);
                return;
            }

            // The value is stored with no reply sent. getString throws if "name" or "value" is
            // missing.
            if (appCommVal.equalsIgnoreCase("setData")) {
                JSONObject paramObj = jsObj.getJSONObject("params");

                String key = paramObj.getString("name");
                String value = paramObj.getString("value");

                AppLifecycle.setPreference(key, value);
                return;
            }

            if (appCommVal.equalsIgnoreCase("socketCreate")) {

                // socketCreate is silently ignored until the page has sent getDeviceList since the
                // last reload or install.
                if (!deviceListRequested) {
                    return;
                }
                // No new socket is created while creation is blocked.
                if (WebSocketClient.isCreationBlocked()) {
                    SoundTouchLogger.logWarning(TAG, "Attempt was made to create a WebSocketClient when the creation was blocked");
                    return;
                }
                JSONObject paramObj = jsObj.getJSONObject("params");

                String uid = paramObj.getString("uID");
                String ip = paramObj.getString("ip");

                // If we already have a websocket for this uid, just do a retry (just an open)
                synchronized (socketMap) {
                    if (socketMap.containsKey(uid)) {
                        socketMap.get(uid).connect();
                        return;
                    }
                }

                // The uID is sent as the value of a custom header on the socket handshake.
                List<BasicNameValuePair> socketHeaders = Arrays.asList(new BasicNameValuePair("gabbo", uid));

                HttpRequest request = AppContainer.createHttpRequest(uid, "gabbo", ip);
                // The "ip" parameter is used as the whole socket URI. URI.create throws
                // IllegalArgumentException on bad syntax, and the outer catch handles it with a
                // log only.
                WebSocketClient wsClient = AppContainer.createWebSocket(URI.create(ip), request, socketHeaders);

                // add it to our list to maintain
                synchronized (socketMap) {
                    socketMap.put(uid, wsClient);
                }

                return;
            }

            if (appCommVal.equalsIgnoreCase("socketSend")) {
                JSONObject paramObj = jsObj.getJSONObject("params");

                String uid = paramObj.getString("uID");
                String sendStr = paramObj.getString("sendStr");

                // A send to an unknown uID is dropped without any reply.
                synchronized (socketMap) {
                    if (socketMap.containsKey(uid)) {
                        socketMap.get(uid).send(sendStr);
                    }
                }

                return;
            }

            if (appCommVal.equalsIgnoreCase("socketClose")) {
                JSONObject paramObj = jsObj.getJSONObject("params");
                String uid = paramObj.getString("uID");

                // The client is disconnected before its entry is removed. An unknown uID is
                // ignored.
                synchronized (socketMap) {
                    if (socketMap.containsKey(uid)) {
                        socketMap.get(uid).disconnect();
                        socketMap.remove(uid);
                    }
                }

                return;
            }

            if (appCommVal.equalsIgnoreCase("log")) {

                JSONObject paramObj = jsObj.getJSONObject("params");
                String logStr = paramObj.getString("msg");

                // Page log text is written at verbose level under TAGW so it can be told apart
                // from bridge logging.
                SoundTouchLogger.logVerbose(TAGW, logStr);

                return;

            }

            if (appCommVal.equalsIgnoreCase("downloadNewGui")) {
                downloadNewGui(jsObj);

                return;
            }

            if (appCommVal.equalsIgnoreCase("installNewGui")) {
                installNewGui(jsObj);
                return;
            }

            if (appCommVal.equalsIgnoreCase("reloadWebview")) {
                reloadWebview(jsObj);
                return;
            }

            // Setting this flag allows socketCreate, lets "devices" messages through
            // dispatchToWebView and stops that method from closing all sockets on each dispatch.
            if (appCommVal.equalsIgnoreCase("getDeviceList")) {
                this.deviceListRequested = true;
                AppContainer.getInstance().getUpdater().requestDeviceList();
                return;
            }

            // hrmsListening is what canSendServerListToJs reports to native code.
            if (appCommVal.equalsIgnoreCase("getHrmsList")) {
                hrmsListening = true;
                AppContainer.getInstance().getUpdater().requestServerList();
                return;
            }

            if (appCommVal.equalsIgnoreCase("stopHrmsUpdates")) {
                hrmsListening = false;
                return;
            }

            if (appCommVal.equalsIgnoreCase("openUrl")) {
                openUrl(jsObj);
                return;
            }

            if (appCommVal.equalsIgnoreCase("getLanStatus")) {
                getLanStatus(jsObj);
                return;
            }

            if (appCommVal.equalsIgnoreCase("htmlReady")) {

                boolean keepAwake = false;
                int msgId = 0;

                // The finally block runs processHtmlReady even when "params", "keepawake" or "id"
                // is missing. Values not yet read keep their defaults (false and 0), and the
                // JSONException then reaches the outer catch.
                try {
                    JSONObject paramObj = jsObj.getJSONObject("params");
                    keepAwake = paramObj.getBoolean("keepawake");
                    msgId = jsObj.getInt("id");
                } finally {
                    processHtmlReady(keepAwake, msgId);
                }

                return;
            }

            if (appCommVal.equalsIgnoreCase("getLegalDocPath")) {
                getLegalDocPath(jsObj);
                return;
            }

            // Communication with the source device
            if (appCommVal.equalsIgnoreCase("getNetStats")) {
                AppContainer.getInstance().getNativeMessageQueue().enqueue(jsObj);
                return;
            }

            if (appCommVal.equalsIgnoreCase("getSSIDList")) {
                AppContainer.getInstance().getNativeMessageQueue().enqueue(jsObj);
                return;
            }

            if (appCommVal.equalsIgnoreCase("setSSID")) {
                AppContainer.getInstance().getNativeMessageQueue().enqueue(jsObj);
                return;
            }

            //Oauth Integration : App Comm support for oAuth Authentication
            if (appCommVal.equalsIgnoreCase("oauth")) {
                JSONObject paramObj = jsObj.getJSONObject("params");
                String oAuthService = paramObj.getString("service");
                String oAuthUrl = paramObj.getString("serviceURL");
                String callBackUrl = paramObj.getString("callbackURL");
                boolean addHeader;
                JSONObject preHeader;
                try {
                    preHeader = paramObj.getJSONObject("addHeaders");
                    if (preHeader != null) {
                        addHeader = true;
                        AppLifecycle.oauthHeaders.clear();

                        Iterator<String> iter = preHeader.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            AppLifecycle.oauthHeaders.put(key, preHeader.get(key).toString());
                        }

                    } else {
                        addHeader = false;
                    }
                } catch (Exception headerEx) {
                    addHeader = false;
                }
                int oAuthMsgId = jsObj.getInt("id");

                AppContainer.getInstance().getMainActivity().showOAuthWindow(oAuthService, oAuthUrl, callBackUrl, addHeader, oAuthMsgId);

                return;
            }

            // "app" and "fallbackURL" are required, while "appUri" defaults to "" when missing.
            if (appCommVal.equalsIgnoreCase("openApp")) {
                JSONObject paramObj = jsObj.getJSONObject("params");

                String pName = paramObj.getString("app");
                String fallbackURL = paramObj.getString("fallbackURL");
                String appUri = "";

                try {
                    appUri = paramObj.getString("appUri");
                } catch (JSONException e) {
                    //appUri is optional param
                }

                AppContainer.getInstance().getMainActivity().showServiceApplication(pName, fallbackURL, appUri);

                return;
            }

            if (appCommVal.equalsIgnoreCase("exitApp")) {
                AppContainer.getInstance().getWebViewController().exitApp();
                return;
            }

            // Support for key store, all constants
            if (appCommVal.equalsIgnoreCase("getConstant")) {
                JSONObject paramObj = jsObj.getJSONObject("params");

                String key = paramObj.getString("name");
                int msgId = jsObj.getInt("id");
                String value = HexKeyStore.getValue(key);

                JSONObject resultsObj = new JSONObject();
                resultsObj.put("result", ((value == null) ? "" : value));
                resultsObj.put("error", "");
                resultsObj.put("id", msgId);

                dispatchToWebView(resultsObj, true);
                return;
            }

            // To support TimeZone and TimeFormat
            if (appCommVal.equalsIgnoreCase("getTimeZone")) {
                int msgId = jsObj.getInt("id");
                String timeZoneId = TimeZone.getDefault().getID();
                String timeFormat = DateFormat.is24HourFormat(AppContainer.getInstance().getContext()) ? "TIME_FORMAT_24HOUR_ID" : "TIME_FORMAT_12HOUR_ID";
                JSONObject timezoneInfo = new JSONObject();
                timezoneInfo.put("timezoneInfo", timeZoneId);
                timezoneInfo.put("timeFormat", timeFormat);
                JSONObject resultsObj = new JSONObject();
                resultsObj.put("result", timezoneInfo);
                resultsObj.put("error", "");
                resultsObj.put("id", msgId);

                dispatchToWebView(resultsObj, true);
                return;
            }

            // To support permissions
            if (appCommVal.equalsIgnoreCase("canPerformAutoAPSetup")) {
                if (autoApSetup == null) {
                    autoApSetup = new LocationSettingsManager();
                }

                final int msgId = jsObj.getInt("id");
                boolean hasPermission = true;
                boolean playServicesAvailable = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    playServicesAvailable = LocationSettingsManager.isLocationEnabled();
                    hasPermission = PermissionManager.checkCommandPermissions("LOCATION");
                }
                // If location is disabled, the request id is handed to the manager's
                // checkPlayServices and no reply is built here. Otherwise both flags are sent at
                // once, forced.
                if (!playServicesAvailable) {
                    autoApSetup.checkPlayServices(msgId);
                } else {
                    JSONObject permission = new JSONObject();
                    permission.put("permission", hasPermission);
                    permission.put("location", playServicesAvailable);

                    JSONObject resultsObj = new JSONObject();
                    resultsObj.put("result", permission);
                    resultsObj.put("error", "");
                    resultsObj.put("id", msgId);

                    dispatchToWebView(resultsObj, true);
                }
                // The manager is closed and discarded only on the direct-reply path. On the
                // checkPlayServices path it stays alive for that flow.
                if (playServicesAvailable) {
                    try {
                        autoApSetup.close();
                    } catch (java.io.IOException ioe) {
                        // ignored
                    } finally {
                        autoApSetup = null;
                    }
                }
                return;
            }

            // msgId is read first, so a later missing "type" or "target" still sends param_error
            // with the request id; if "id" itself is missing, id 0 is used. The work runs on a new
            // thread named, for example, "updateSetting-SETTING-Thread". An unrecognised type does
            // nothing.
            if (appCommVal.equalsIgnoreCase("updateSetting")) {
                int msgId = 0;
                final String type;
                final String target;
                try {
                    msgId = jsObj.getInt("id");
                    JSONObject paramObj = jsObj.getJSONObject("params");
                    type = paramObj.getString("type").toUpperCase(Locale.US);
                    target = paramObj.getString("target").toUpperCase(Locale.US);
                } catch (JSONException e) {
                    sendError(msgId, "param_error", true);
                    return;
                }
                final int id = msgId;
                Thread sync = new Thread(new Runnable() {
                    public void run() {
                        switch (type) {
                            case TYPE_SETTING:
                                if (autoApSetup == null) {
                                    autoApSetup = new LocationSettingsManager();
                                }
                                autoApSetup.handleCommand(target, id);
                                break;
                            case TYPE_PERMISSION:
                                PermissionManager.requestLocationPermission(target, id);
                                break;
                        }
                    }
                }, "updateSetting-" + type + "-Thread");
                sync.start();
                return;
            }

            // If zipping fails or the log folder is missing, the branch returns and the page gets
            // no reply.
            if (appCommVal.equalsIgnoreCase("sendLogs")) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                File log = zipLogs();
                Uri logUri = null;

                if (log != null) {
                    logUri = Uri.fromFile(log);
                } else {
                    return;
                }

                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SoundTouch Logs");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please add any details or comments here.");
                emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                Context context = AppContainer.getInstance().getContext();

                // FLAG_ACTIVITY_NEW_TASK is needed here because the activity is started from a
                // Context that may not be an Activity.
                context.startActivity(Intent.createChooser(emailIntent, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        } catch (Exception e) {
            SoundTouchLogger.logDebugException(TAG, "App Comm Error: ", e);
        }
    }

    /**
     * Close the JavaScript bridge.
     */
    public void close() {
        // Stops the queue's timer before dropping the reference. After this, dispatchToWebView
        // drops messages, and runQueue has no queue to drain.
        if (messageQueue != null) {
            messageQueue.cancelTimer();
        }

        messageQueue = null;
    }

    /**
     * Send the permission status.
     * @param msgId Message id.
     *
     */
    protected void sendPermissionStatus(int msgId) {
        // Builds the same forced reply as canPerformAutoAPSetup,
        // {"result":{"permission":…,"location":…},"error":"","id":msgId}, but checks without any
        // API-level condition.
        boolean hasPermission;
        boolean playServicesAvailable;

        playServicesAvailable = LocationSettingsManager.isLocationEnabled();
        hasPermission = PermissionManager.checkCommandPermissions("LOCATION");

        try {
            JSONObject permission = new JSONObject();
            permission.put("permission", hasPermission);
            permission.put("location", playServicesAvailable);

            JSONObject resultsObj = new JSONObject();
            resultsObj.put("result", permission);
            resultsObj.put("error", "");
            resultsObj.put("id", msgId);

            dispatchToWebView(resultsObj, true);
        } catch (JSONException je) {
            SoundTouchLogger.logInfo(TAG, je.getStackTrace().toString());
        }
    }

    /**
     * Download new Gui and installs in background
     *
     * @param jsObj the json object
     * @throws org.json.JSONException Reports errors in parsing a JSON message.
     */
    protected void downloadNewGui(JSONObject jsObj) throws JSONException {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::downloadNewGui *");

        JSONObject paramObj = jsObj.getJSONObject("params");
        Activity activity = AppContainer.getInstance().getMainActivity();

        FilesUnarchiver.UnzipRequest request = new FilesUnarchiver.UnzipRequest();

        // "url" is required, because get throws if it is absent. "checksum" is optional and
        // defaults to null.
        request.url = (String) paramObj.get("url");
        request.checksum = paramObj.optString("checksum", null);
        long timestamp = Calendar.getInstance().getTime().getTime();

        // This chain chooses between a fresh download and a shortcut based on stored preferences.
        // A stored URL that differs, or no URL and no folder stored, starts a new download into a
        // folder named by the current epoch milliseconds and clears the completed marker.
        if (request.url != null && request.url.length() > 0) {
            if (AppLifecycle.getPreference("url_for_application_update") != null && !AppLifecycle.getPreference("url_for_application_update").equalsIgnoreCase(request.url)) {
                AppLifecycle.setPreference("url_for_application_update", request.url);
                request.folderName = Long.toString(timestamp);
                AppLifecycle.setPreference("application_update_folder", request.folderName);
                AppLifecycle.setPreference("application_update_completed", null);
            } else if (AppLifecycle.getPreference("url_for_application_update") == null && AppLifecycle.getPreference("application_update_folder") == null) {
                AppLifecycle.setPreference("url_for_application_update", request.url);
                request.folderName = Long.toString(timestamp);
                AppLifecycle.setPreference("application_update_folder", request.folderName);
                AppLifecycle.setPreference("application_update_completed", null);
            } else if (AppLifecycle.getPreference("application_update_completed") != null && AppLifecycle.getPreference("application_update_completed").equalsIgnoreCase("guiDownloadComplete")) {
                String folderName = AppLifecycle.getPreference("application_update_folder") != null ? AppLifecycle.getPreference("application_update_folder") : "";

                try {
                    JSONObject resultsObj = new JSONObject();
                    // passes folder path
                    resultsObj.put("id", folderName);

                    JSONObject completeObj = new JSONObject();
                    completeObj.put("method", "guiDownloadComplete");
                    completeObj.put("params", resultsObj);
                    completeObj.put("id", JSONObject.NULL);

                    sendToJs(completeObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        SoundTouchLogger.logInfo(TAG, "URL to download UI from = " + request.url);
        // The observer receives the finished UnzipRequest. A non-zero errorCode sends error 150
        // without forcing, while success sends the folder name and then marks the download
        // complete.
        FilesUnarchiver.unzipInBackground(request, activity.getApplicationContext(), new Observer() {

            @Override
            public void update(Observable observable, Object data) {

                SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::Observer::update *");

                try {
                    FilesUnarchiver.UnzipRequest result = (FilesUnarchiver.UnzipRequest) data;

                    if (result.errorCode != 0) {
                        sendError(150, "gui_download_fail", false);
                        SoundTouchLogger.logInfo(TAG, "gui_download_fail");
                    } else {
                        // Sending the folder name to JS
                        JSONObject resultsObj = new JSONObject();
                        resultsObj.put("id", result.folderName);

                        JSONObject completeObj = new JSONObject();
                        completeObj.put("method", "guiDownloadComplete");
                        completeObj.put("params", resultsObj);
                        completeObj.put("id", JSONObject.NULL);

                        sendToJs(completeObj);

                        // The marker is written only after the notice is sent. This marker is what
                        // lets a later request for the same URL take the shortcut above.
                        AppLifecycle.setPreference("application_update_completed", "guiDownloadComplete");
                    }

                } catch (JSONException jse) {
                    jse.printStackTrace();
                    AppLifecycle.setPreference("application_update_completed", null);
                }
            }
        });
    }

    /**
     * Provides the Lan Connectivity Status
     *
     * @param jsObj the request from JS.
     */
    protected void getLanStatus(JSONObject jsObj) throws JSONException {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::getLanStatus *");

        // Connected means Wi-Fi or Ethernet is connected. The reply is forced and carries a JSON
        // null error.
        boolean hostConnected = AppContainer.getInstance().getSettingsManager().isWifiConnected() || AppContainer.getInstance().getSettingsManager().isEthernetConnected();
        JSONObject dataObject = new JSONObject();
        dataObject.put("result", hostConnected);
        dataObject.put("error", JSONObject.NULL);
        dataObject.put("id", jsObj.getInt("id"));
        dispatchToWebView(dataObject, true);
    }

    /**
     * Gets the legal doc path.
     */
    protected void getLegalDocPath(JSONObject jsObj) throws JSONException {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::getLegalDocPath *");

        JSONObject paramObj = jsObj.getJSONObject("params");
        String type = paramObj.getString("type");
        String lang = paramObj.getString("lang");
        // For example, type "eula" with lang "de" gives "../app_legal/eula_de.txt". Type "lcns"
        // always gives platform_license.txt, though "lang" must still be present because getString
        // throws without it.
        String fileName =
                type.equals("lcns") ?
                        "platform_license.txt" :
                        type + "_" + lang + ".txt";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", "../app_legal/" + fileName);
        jsonObject.put("error", JSONObject.NULL);
        jsonObject.put("id", jsObj.getInt("id"));
        dispatchToWebView(jsonObject, true);
    }

    /**
     * Returns null when no manager has been created yet or after canPerformAutoAPSetup closed it.
     */
    protected LocationSettingsManager getAutoApSetup() {
        return this.autoApSetup;

    }

    /**
     * Install new Gui (source)
     *
     * @param jsObj the json object
     */
    protected void installNewGui(JSONObject jsObj) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::installNewGui *");

        try {
            // The flags are cleared before loading the new UI. Non-forced messages then wait for
            // the new page's htmlReady, and sockets and device messages wait for its
            // getDeviceList.
            AppLifecycle.htmlReady = false;
            deviceListRequested = false;
            hrmsListening = false;

            FilesUnarchiver.UnzipRequest request = new FilesUnarchiver.UnzipRequest();
            JSONObject paramObj = jsObj.getJSONObject("params");
            // The "id" parameter carries the folder name that the guiDownloadComplete notice
            // reported.
            request.folderName = (String) paramObj.get("id");

            // guiInstallPending is set only if loadUi returns normally. processHtmlReady then
            // sends the success notice with id 100.
            AppContainer.getInstance().getWebViewController().loadUi(request.folderName, AppLifecycle.getStartPage(), true);
            AppLifecycle.guiInstallPending = true;

        } catch (Exception e) {
            // On failure, all three flags are set to true whatever they were before. This makes
            // the non-forced gui_install_fail error (151) deliverable at once.
            AppLifecycle.htmlReady = true;
            deviceListRequested = true;
            hrmsListening = true;
            sendError(151, "gui_install_fail", false);
            SoundTouchLogger.logDebug(TAG, "gui_install_fail");
        }
    }

    /**
     * Send java script object to web view.
     *
     * @param respToSend the object to send.
     */
    void sendToJs(JSONObject respToSend) {
        // Not forced: unless it is a "devices" message, it is delivered only once htmlReady is
        // true.
        dispatchToWebView(respToSend, false);
    }

    /**
     * Dispatches the message to the WebView.
     */
    synchronized void dispatchToWebView(JSONObject respToSend, boolean sendRegardless) {

        // The whole method synchronizes on this bridge instance, so messages are checked and
        // enqueued one at a time.
        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::loadUrl " + (respToSend == null ? null : respToSend.toString()));

        SoundTouchLogger.logWarning(TAG, " HTMLREADY:" + AppLifecycle.htmlReady + " / force: " + sendRegardless + " / GETDEVICELIST: " + deviceListRequested);
        if (respToSend == null) {
            return;
        }

        // Until the page has requested the device list, every dispatch, even one that is then
        // dropped, closes and forgets all open sockets.
        if (!deviceListRequested) {
            try {
                SoundTouchLogger.logWarning(TAG, "CJavaScriptInterface::loadUrl reloadWebView was called but device list has not been called so close opened socket");
                closeSockets();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean blSend = false;

        // Delivery rules: a forced message needs only a web view and a queue. A non-forced
        // "devices" message needs deviceListRequested and is dropped otherwise. Any other
        // non-forced message needs htmlReady.
        if (!sendRegardless) {
            // Don't send regardless

            if (isMethod(respToSend, "devices")) {

                // Only send devices if device list was requested
                if (!deviceListRequested) {
                    return;
                }
                blSend = true;
            }
        } else {
            // Send regardless of half ready state
            blSend = true;
        }

        if (blSend || AppLifecycle.htmlReady) {
            // Without a web view, or after close(), the message is logged and lost rather than
            // held.
            if (webView == null || messageQueue == null) {
                SoundTouchLogger.logInfo(TAG, "mWebView is null");
            } else {
                // The javascript: call text is built only for the log line below. Delivery itself
                // goes through the queue and runQueue.
                final StringBuilder callbackStr = new StringBuilder();

                callbackStr.append("javascript:");
                callbackStr.append("funcObj");
                callbackStr.append("['");
                callbackStr.append("appcomm");
                callbackStr.append("']");
                callbackStr.append(".");
                callbackStr.append("appReceive(");
                callbackStr.append(respToSend);
                callbackStr.append(")");

                SoundTouchLogger.logInfo(TAG, "-- " + callbackStr);

                // The message is queued before signalling, so the page finds it when it calls
                // runQueue.
                messageQueue.enqueue(respToSend);
                signalToWebView();
            }
        }
    }

    /**
     * Process java script calls.
     *
     * @param appComObj the object to process.
     */
    public synchronized void processAppComCalls(JSONObject appComObj) {

        try {

            // A missing or non-string method, or missing params, is caught below and logged.
            // Unknown methods are ignored.
            String appCommVal = (String) appComObj.get("method");

            SoundTouchLogger.logInfo(TAG, "APPCOMM: processAppComCalls = " + appCommVal);

            // Both getNetStats and getSSIDList lead to the same requestNetStats call with the
            // request id.
            if (appCommVal.equalsIgnoreCase("getNetStats") || appCommVal.equalsIgnoreCase("getSSIDList")) {

                int msgId = appComObj.getInt("id");
                AppContainer.getInstance().getSettingsManager().requestNetStats(msgId);

            } else if (appCommVal.equalsIgnoreCase("setSSID")) {

                JSONObject paramObj = appComObj.getJSONObject("params");
                String ssid = paramObj.getString("SSID");
                int msgId = appComObj.getInt("id");
                AppContainer.getInstance().getSettingsManager().setSsid(ssid, msgId);
            }

        } catch (Exception e) {
            SoundTouchLogger.logDebugException("TAG", "App Comm processAppComCalls Error: ", e);
        }

    }

    protected void openUrl(JSONObject jsObj) throws JSONException {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::openUrl *");

        JSONObject paramObject = jsObj.getJSONObject("params");
        String url = (String) paramObject.get("url");

        // ACTION_VIEW with the browsable category opens the URL in an external handler. If no
        // handler exists, startActivity throws, and appSend's catch logs it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        AppContainer.getInstance().getMainActivity().startActivity(i);
    }

    /**
     * Called from the JS side to fetch the queued messages in JSON format.
     *
     * @return Json messages
     * @throws org.json.JSONException Reports errors in parsing a JSON message.
     */
    @JavascriptInterface
    public String runQueue() throws JSONException {
        SoundTouchLogger.logInfo(TAG, "* CJavaScriptInterface::runQueue *");

        // Called from page script on the WebView background thread. When drainMessages returns
        // null, the page gets {"messages":null} instead.
        JSONObject msgObject = messageQueue.drainMessages();

        if (msgObject != null) {
            SoundTouchLogger.logInfo(TAG, "Msg from runQueue : " + msgObject.toString());
        } else {
            msgObject = new JSONObject();
            msgObject.put("messages", JSONObject.NULL);
        }

        return msgObject.toString();
    }

    protected void reloadWebview(JSONObject jsObj) throws JSONException {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::reloadWebview *");

        // Resets the page state just as an install does, except for hrmsListening. It also shows
        // the spinner, discards undelivered messages and closes all sockets before loading the new
        // start URL.
        AppLifecycle.htmlReady = false;
        deviceListRequested = false;
        showProgress();
        messageQueue.clear();

        try {
            closeSockets();
        } catch (IOException e) {
            e.printStackTrace();
        }

        JSONObject paramObject = jsObj.getJSONObject("params");

        String url = (String) paramObject.get("url");

        // The new URL is loaded from the directory stored under the "curr_dir" preference.
        AppContainer.getInstance().getWebViewController().loadUi(AppLifecycle.getPreference("curr_dir"), url, false);
    }

    /**
     * Sends the error.
     *
     * @param errorCode  The error code
     * @param errorMessage the error message
     */
    public void sendError(int errorCode, String errorMessage, boolean addToQueueIfNecessary) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::sendError *");

        // The error code becomes the "id" inside params and the message becomes "sid". The outer
        // "id" is JSON null.
        sendResponse(true, errorCode, errorMessage, addToQueueIfNecessary);
    }

    /**
     * Sends {"method":"inboundURI","params":{"uri":uri},"id":null} without forcing, so it is
     * dropped while htmlReady is false. storeInboundUri keeps a URI for processHtmlReady to send
     * later.
     */
    public synchronized void sendInboundUri(final String uri) {
        try {
            SoundTouchLogger.logInfo(TAG, "Sending the InboundUri: " + uri);
            JSONObject uriInfo = new JSONObject();
            uriInfo.put("uri", uri);
            JSONObject jsObj = new JSONObject();
            jsObj.put("method", "inboundURI");
            jsObj.put("params", uriInfo);
            jsObj.put("id", JSONObject.NULL);
            sendToJs(jsObj);
        } catch (JSONException e) {
            SoundTouchLogger.logDebugException(TAG, "Problem in creating JSON object in sendInbboundUri!", e);
        }
    }

    /**
     * Forward a message from the source device
     *
     * @param msgId The message Id
     * @param msg string message to be sent back
     */
    public void sendMessage(int msgId, String msg, boolean addToQueueIfNecessary) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::sendMessage *");

        // Same shape as sendError, but with method "message".
        sendResponse(false, msgId, msg, addToQueueIfNecessary);
    }

    /**
     * Sets the web view Reference to associate with this web app bridge
     *
     * @param webView the new web view for this bridge.
     */
    public void setWebView(WebView webView) {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::setWebView *");

        // Messages dispatched before this is set are dropped with a log entry.
        this.webView = webView;
    }

    /**
     * Show progress.
     */
    public void showProgress() {

        SoundTouchLogger.logWarning(TAG, "* CJavaScriptInterface::showProgress *");

        // Show progress
        AppContainer.getInstance().getNavigator().showSpinner();
    }

    /**
     * Has content for the web view. Signal ready to get it.
     */
    public void signalToWebView() {

        // WebView methods must be called on the UI thread, so the call is posted there through the
        // main activity.
        CGabboMainActivity activity = AppContainer.getInstance().getMainActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) {
                        // setNetworkAvailable raises an online or offline event in the page.
                        // Because the value flips on every call and the first call passes false,
                        // each signal is a state change, whatever the real network state.
                        webView.setNetworkAvailable(networkAvailable);
                    }
                } catch (Exception e) {
                    SoundTouchLogger.logDebugException(TAG, "Call to setNetworkAvailable(): " + e.getMessage(), e);
                }

                networkAvailable = !networkAvailable;
            }
        });
    }

    /**
     * A websocket has closed. Clean up.
     *
     * @param wsuid the wsuid.
     */
    public void socketDisconnected(String wsuid) {

        // Removed under the map's monitor, then the page is told with a non-forced socketClose
        // notice carrying the uID.
        synchronized (socketMap) {
            socketMap.remove(wsuid);
        }

        try {
            JSONObject closeParams = new JSONObject();
            SoundTouchLogger.logInfo(TAG, "UID: " + wsuid);
            closeParams.put("uID", wsuid);

            JSONObject jsObj = new JSONObject();
            jsObj.put("method", "socketClose");
            jsObj.put("params", closeParams);
            jsObj.put("id", null);

            dispatchToWebView(jsObj, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void storeInboundUri(String cachedInboundUri)
    {
        // Written to the static field, so the latest URI wins and it is shared by every bridge
        // instance until processHtmlReady sends it.
        WebAppBridge.cachedInboundUri = cachedInboundUri;
    }

    /**
     * Unblocks Source Device.
     */
    @JavascriptInterface
    public void unblock() {
        // Callable from page script; it hides the blocker view of the main fragment.
        AppContainer.getInstance().getMainFragment().setBlockerVisibility(false);
    }

}
