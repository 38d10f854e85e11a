/*
 * Keeps a background Android service connected over a WebSocket to the speaker chosen in the
 * "prefs_nuremberg" preferences. It turns control intents into key, volume and preset messages and
 * rebroadcasts parsed device state as JSON. Control enters through onStartCommand or the socket
 * callbacks, and outgoing messages go through sendRequests, which opens the socket lazily from the
 * stored selected device. Replies reach handleResponse, which updates the shared DeviceState under
 * the service's own monitor and schedules a throttled UPDATE broadcast. One Timer runs that
 * broadcast and a five-second now-playing poll. Preference changes to the selected device, source
 * data or logging level re-drive connection, source lookup and logging.
 */
package com.tellalin.soundtouch.nuremberg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchConstants;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchMessage;
import com.tellalin.soundtouch.nuremberg.common.SourceController;
import com.tellalin.soundtouch.nuremberg.d.WebSocketClientController;
import com.tellalin.soundtouch.nuremberg.d.WebSocketEventListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class DeviceControllerService extends Service
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   WebSocketEventListener.ClientCallback {
    private static final String TAG = NuremIds.toNuremId(DeviceControllerService.class.getSimpleName());
    
    /**
     * Static so startIfConnected can tell, without binding, whether an instance is live. It is set
     * at the end of onCreate and cleared by the teardown in onDestroy, onTaskRemoved and connect.
     */
    private static boolean isRunning = false;
    
    /**
     * Guards webSocket and the connect and disconnect steps. sendRequests, connect,
     * disconnectDevice and the socket checks nest inside one another while holding it, which works
     * because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    
    private SharedPreferences prefs;
    private Gson gson = new Gson();
    private SourceController sourceData;
    private LanguageTranslator translations;
    private WebSocketClientController webSocket;
    private String ipAddress;
    private String deviceId;
    /**
     * Written by handleResponse and cloned by the broadcast task, both under this service's own
     * monitor rather than under lock.
     */
    private DeviceState deviceState = new DeviceState();
    private DeviceNotificationReceiver notificationReceiver;
    /**
     * Non-null while a throttled broadcast is scheduled, so further requests fold into it instead
     * of queuing more tasks.
     */
    private TimerTask updateTask;
    private String presetNotSetText;
    private TimerTask periodicTask;
    /**
     * A single timer thread runs both the periodic poll and the broadcast task, so the two never
     * run at the same time.
     */
    private Timer timer = new Timer();
    
    /**
     * True from a successful volume send until its reply arrives; pendingVolume holds the latest
     * value asked for meanwhile, with -1 meaning none.
     */
    private boolean volumeInFlight = false;
    private int pendingVolume;
    /**
     * Time of the last UPDATE broadcast, used to space broadcasts at least 300 ms apart.
     */
    private long lastUpdateTime = 0;
    
    /**
     * Only action_visible sets this true. While it is false and the notification pref is true, the
     * periodic task stops the service.
     */
    private boolean visible = false;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients drive the service only through start intents.
        SoundTouchLogger.logInfo(TAG, "onBind()");
        return null;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        prefs = getSharedPreferences("prefs_nuremberg",
                                     Context.MODE_PRIVATE);
        
        initLogging("SharedService");
        SoundTouchLogger.logInfo(TAG, "onCreate()");
        
        // The receiver must exist before startForeground, which uses its notification, and before
        // any disconnect path, which calls hideNotification on it.
        notificationReceiver = new DeviceNotificationReceiver(this);
        registerReceiver(notificationReceiver,
                         DeviceNotificationReceiver.updateIntentFilter);
        
        // On O and later the service is launched with startForegroundService, so it must promote
        // itself to the foreground promptly or the platform stops it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(notificationReceiver.getNotificationId(),
                            notificationReceiver.getNotification());
        }
        
        // No socket is opened here. The first sendRequests, usually from the action_update that
        // started the service, connects through connect(), which rereads these values.
        deviceId = getSelectedDeviceId(this);
        ipAddress = getSelectedDeviceIp(this);
        
        updateSourceData();
        
        // Registered after the initial reads so later edits to selectedDevice, sourceData or
        // loggingLevel reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        periodicTask = new PeriodicUpdateTask();
        // The first poll runs after 5 s and then every 5 s.
        timer.scheduleAtFixedRate(periodicTask, 5000, 5000);
        
        isRunning = true;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        SoundTouchLogger.logInfo(TAG, "onDestroy DCS");
        if (webSocket != null) {
            webSocket.disconnect();
        }
        webSocket = null;
        
        SoundTouchLogger.logInfo(TAG, "Hiding noti NotificationReceiver");
        setVisible(false);
        notificationReceiver.hideNotification();
        broadcastDisconnected();
        
        // The receiver may already be unregistered by onTaskRemoved or by connect's teardown. In
        // that case the platform throws IllegalArgumentException, which is ignored here.
        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException ex) {
        }
        
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (periodicTask != null) {
            periodicTask.cancel();
        }
        periodicTask = null;
        // Cancelling the timer also drops any broadcast task still waiting for its delay.
        timer.cancel();
        
        AlbumArtUpdateReceiver.clearArtCache(this);
        
        isRunning = false;
    }
    
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefsUpdated,
                                          String key) {
        SoundTouchLogger.logInfo(TAG, "Prefs changed: " + key.toUpperCase());
        switch (key) {
            // The connect call reconnects only when the host or device id changed, and it stops
            // the service when either one is missing.
            case "selectedDevice":
                connect();
                break;
            case "sourceData":
                updateSourceData();
                break;
            case "loggingLevel":
                SoundTouchLogger.shutdown();
                initLogging("SharedService");
                break;
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; that case is
        // only logged.
        if (intent != null) {
            final String action = intent.getAction();
            SoundTouchLogger.logInfo(TAG,
                                     "onStartCommand() -- Requested ACTION: " +
                                     action);
            
            if (action != null) {
                switch (action) {
                    case "action_play":
                        // Each key action sends a press and its release together in one send.
                        sendRequests(SoundTouchMessage.KEY_PLAY_PRESS,
                                     SoundTouchMessage.KEY_PLAY_RELEASE);
                        break;
                    case "action_pause":
                        sendRequests(SoundTouchMessage.KEY_PAUSE_PRESS,
                                     SoundTouchMessage.KEY_PAUSE_RELEASE);
                        break;
                    case "action_next":
                        sendRequests(SoundTouchMessage.KEY_NEXT_PRESS,
                                     SoundTouchMessage.KEY_NEXT_RELEASE);
                        break;
                    case "action_prev":
                        sendRequests(SoundTouchMessage.KEY_PREV_PRESS,
                                     SoundTouchMessage.KEY_PREV_RELEASE);
                        break;
                    case "action_power":
                        sendRequests(SoundTouchMessage.KEY_POWER_PRESS,
                                     SoundTouchMessage.KEY_POWER_RELEASE);
                        break;
                    case "action_volume":
                        // A missing extra yields -1, which setVolume clamps up to MIN_VOLUME.
                        int volume = intent.getIntExtra("extra_volume", -1);
                        setVolume(volume);
                        break;
                    case "action_preset":
                        // A missing extra gives -1, which falls outside 1..6 and is only logged.
                        int preset = intent.getIntExtra("extra_preset", -1);
                        selectPreset(preset);
                        break;
                    case "action_update":
                        requestUpdate();
                        break;
                    
                    case "action_hidden":
                        setVisible(false);
                        break;
                    case "action_visible":
                        setVisible(true);
                        break;
                    
                    default:
                        SoundTouchLogger.logDebug(TAG,
                                                  "Unknown/Invalid action: \"" +
                                                  action + "\"");
                        break;
                }
            } else {
                SoundTouchLogger.logDebug(TAG, "Action was null");
                
            }
        } else {
            SoundTouchLogger.logDebug(TAG, "Intent was null");
        }
        return START_STICKY;
    }
    
    @Override
    public void onConnected() {
        SoundTouchLogger.logInfo(TAG, "onConnectionOpened()");
        // A fresh connection fetches info, presets, now-playing and volume, so the first broadcast
        // carries full state.
        requestUpdate();
    }
    
    @Override
    public void onResponse(SoundTouchMessage response) {
        SoundTouchLogger.logInfo(TAG, "onTextMessageReceived()");
        handleResponse(response);
    }
    
    @Override
    public void onHeartbeatTimeout() {
        SoundTouchLogger.logDebug(TAG, "onNoPongReceived()");
        // Tears down the socket and the poll. A later sendRequests, such as the one from an
        // action_update sent by startIfConnected, opens a new connection.
        disconnectDevice();
    }
    
    @Override
    public void onConnectionError() {
        disconnectDevice();
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs the same teardown as onDestroy when the app's task is removed, apart from
        // timer.cancel.
        super.onTaskRemoved(rootIntent);
        SoundTouchLogger.logInfo(TAG, "onTaskRemoved DCS");
        if (webSocket != null) {
            webSocket.disconnect();
        }
        webSocket = null;
        
        SoundTouchLogger.logInfo(TAG, "Hiding NotificationReceiver");
        setVisible(false);
        notificationReceiver.hideNotification();
        broadcastDisconnected();
        
        try {
            unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException ex) {
            SoundTouchLogger.logDebugException(TAG,
                                               "Did not unregister receiver",
                                               ex);
        }
        
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (periodicTask != null) {
            periodicTask.cancel();
        }
        periodicTask = null;
        
        AlbumArtUpdateReceiver.clearArtCache(this);
        
        isRunning = false;
    }
    
    
    /**
     * Runs on the Timer thread every five seconds and either stops the service or polls
     * now-playing.
     */
    private class PeriodicUpdateTask extends TimerTask {
        @Override
        public void run() {
            SoundTouchLogger.logInfo(TAG, "periodic update");
            // The notification flag is set true by NetworkChangeReceiver when there is no usable
            // connectivity. When it is true and nothing is visible, the service shuts itself down.
            if (prefs.getBoolean("notification", false)
                && !isVisible()) {
                SoundTouchLogger.logInfo(TAG,
                                         "Nothing is visible, stopping service");
                DeviceControllerService.this.stopSelf();
                return;
            }
            // Polls only when a socket already exists, because sendRequests would otherwise open a
            // connection from inside the poll.
            if (webSocket != null) {
                sendRequests(SoundTouchMessage.NOW_PLAYING);
            }
        }
    }
    
    
    private void selectPreset(int preset) {
        // Preset numbers are 1-based, so preset 3 reads contentItems[2]. The range checks run
        // first, so 0, 7 or -1 never index the array, and an empty slot is also just logged.
        if (preset >= 1 &&
            preset <= 6 &&
            deviceState.presets.contentItems[preset - 1] != null) {
            sendRequests(new SoundTouchMessage("select",
                                               deviceState.presets.contentItems[preset - 1].xml));
        } else {
            SoundTouchLogger.logInfo(TAG, "Preset " + preset + " is not available");
        }
    }
    
    /**
     * Synchronized on the service, the same monitor handleResponse holds when it calls back here
     * after a volume reply.
     */
    private synchronized void setVolume(int volume) {
        //make sure normalized 0-100
        int normalizedVolume = Math.min(
                Math.max(volume, SoundTouchConstants.MIN_VOLUME),
                SoundTouchConstants.MAX_VOLUME);
        // Only one set-volume request is outstanding at a time. volumeInFlight takes the result of
        // sendRequests, so a failed send leaves it false and the next call sends again. Dragging
        // through 10, 20 and 30 sends 10, caches 20, overwrites it with 30, and the reply to 10
        // then triggers a send of 30.
        if (!volumeInFlight) {
            SoundTouchLogger.logInfo(TAG, "volume send " + volume);
            SoundTouchMessage newVolume = new SoundTouchMessage("volume",
                                                                String.format(
                                                                        "<volume>%d</volume>",
                                                                        normalizedVolume));
            volumeInFlight = sendRequests(newVolume);
            pendingVolume = -1;
        } else {
            SoundTouchLogger.logInfo(TAG, "volume cache " + volume);
            //sent once the request in flight has been answered
            pendingVolume = volume;
        }
    }
    
    private void broadcastDisconnected() {
        // Tells listeners the device is gone; each disconnect or teardown path sends it.
        sendBroadcast(new Intent()
                              .setAction("com.tellalin.soundtouch.DISCONNECTED"));
    }
    
    /**
     * Returns true only when the socket accepted the messages. With no socket it first tries
     * connect, and if that leaves no connected socket the messages are dropped, not queued.
     */
    private boolean sendRequests(SoundTouchMessage... messages) {
        synchronized (lock) {
            if (!hasSocket()) {
                connect();
            }
            
            // hasSocket is checked again because connect may fail to build a socket or may stop
            // the service instead.
            if (hasSocket() && isSocketConnected()) {
                return webSocket.send(messages);
            }
            return false;
        }
    }
    
    /**
     * Public so callers can ask for a full state refresh; the replies arrive later through
     * handleResponse.
     */
    public void requestUpdate() {
        sendRequests(SoundTouchMessage.INFO,
                     SoundTouchMessage.PRESETS,
                     SoundTouchMessage.NOW_PLAYING,
                     SoundTouchMessage.VOLUME);
    }
    
    
    private void scheduleUpdateBroadcast() {
        // If the last broadcast was at t=1000 and this call comes at t=1100, the delay is 200; a
        // call at t=1300 or later gets a delay of 0.
        long now = System.currentTimeMillis();
        // state broadcasts are spaced at least 300 ms apart
        long delay = 0;
        if (now - lastUpdateTime < 300) {
            delay = 300 - (now - lastUpdateTime);
        }
        SoundTouchLogger.logVerbose(TAG, "sendUpdate() DCS");
        // If a broadcast is already pending, nothing new is scheduled. The pending task clones
        // deviceState only when it runs, so it still carries this change.
        if (updateTask == null) {
            updateTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        
                        if (deviceState != null) {
                            DeviceState updateState;
                            // Clones under the same monitor as handleResponse, so a half-parsed
                            // response is never serialized.
                            synchronized (DeviceControllerService.this) {
                                updateState = deviceState.clone();
                            }
                            // Display fields are filled from sourceData and presetNotSetText at
                            // send time, so they follow the latest source data rather than the
                            // state when it was parsed.
                            updateState.translations.trans_NotSet = presetNotSetText;
                            // If sourceData was never loaded this throws, and the catch below
                            // clears updateTask so later broadcasts can still be scheduled.
                            updateState.source.isPlayable = sourceData.hasSource(
                                    updateState.source.id);
                            updateState.source.name = sourceData.getDisplayName(
                                    updateState.source.id);
                            updateState.source.nextEnabled = sourceData.isNextEnabled(
                                    updateState.source.id,
                                    updateState.source.streamType);
                            updateState.source.prevEnabled = sourceData.isPrevEnabled(
                                    updateState.source.id,
                                    updateState.source.streamType);
                            updateState.source.stopEnabled = sourceData.isStopEnabled(
                                    updateState.source.id);
                            String serializedState = gson.toJson(updateState);
                            
                            Intent update = new Intent()
                                    .setAction("com.tellalin.soundtouch.UPDATE")
                                    .putExtra("state", serializedState)
                                    .setPackage(
                                            getApplicationContext().getPackageName());
                            
                            sendBroadcast(update);
                            SoundTouchLogger.logVerbose(TAG,
                                                        "broadcast " +
                                                        serializedState);
                            lastUpdateTime = System.currentTimeMillis();
                            // Cleared only after sending, so requests that arrive during the delay
                            // are absorbed into this broadcast.
                            updateTask = null;
                        }
                    } catch (Exception e) {
                        SoundTouchLogger.logDebugException(TAG,
                                                           "Exception: broadcastUpdateTask:",
                                                           e);
                        updateTask = null;
                    }
                }
            };
            timer.schedule(updateTask, delay);
        }
    }
    
    
    private void setVisible(boolean isVisible) {
        visible = isVisible;
    }
    
    /**
     * A JSON parse failure keeps the previous sourceData. A missing general.lang after a good
     * parse replaces sourceData but keeps the old translations and not-set text.
     */
    private void updateSourceData() {
        String jsonSourceData = prefs.getString("sourceData",
                                                null);
        
        try {
            if (jsonSourceData != null) {
                JSONObject jsonResponse = new JSONObject(jsonSourceData);
                sourceData = new SourceController(jsonResponse);
                String lang = jsonResponse.getJSONObject("general")
                                          .getString("lang");
                translations = new LanguageTranslator(this, lang);
                if (translations != null) {
                    presetNotSetText = translations.translate(
                            "##TRANS_PresetNotSet##",
                            false);
                }
            } else {
                SoundTouchLogger.logError(TAG,
                                          "updateSourceData(): Data was NULL");
            }
        } catch (Exception e) {
            SoundTouchLogger.logDebugException(TAG,
                                               "Exception updateSourceData():",
                                               e);
        }
    }
    
    private boolean hasSocket() {
        boolean result = false;
        synchronized (lock) {
            result = (webSocket != null);
        }
        return result;
    }
    
    /**
     * The level string comes from prefs and defaults to "0". After the shutdown in
     * onSharedPreferenceChanged, calling this again applies a new level.
     */
    private void initLogging(String logName) {
        SoundTouchLogger.init(this,
                              logName,
                              prefs.getString("loggingLevel",
                                              "0"));
        
        SoundTouchLogger.logWarning("APPLICATION INFO", buildVersionInfo());
    }
    
    /**
     * On any failure the stack trace is printed and the text built so far is returned, which may
     * be empty.
     */
    private String buildVersionInfo() {
        String buildInfo = "";
        
        try {
            buildInfo += "\nVersionName: " +
                         getPackageManager().getPackageInfo(
                                 getPackageName(),
                                 0).versionName;
            buildInfo += "\nVersionCode: " +
                         getPackageManager().getPackageInfo(
                                 getPackageName(),
                                 0).versionCode;
            // Permissions need a separate lookup with GET_PERMISSIONS, and each one is followed by
            // a newline.
            PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(),
                                    PackageManager.GET_PERMISSIONS);
            buildInfo += "\ntargetSdkVersion: " +
                         info.applicationInfo.targetSdkVersion;
            buildInfo += "\nBuild.VERSION.SDK_INT: " + Build.VERSION.SDK_INT;
            buildInfo += "\nBuild.VERSION.CODENAME: " + Build.VERSION.CODENAME;
            buildInfo += "\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE;
            if (info.requestedPermissions != null) {
                buildInfo += "\nPermissions: ";
                for (String perm : info.requestedPermissions) {
                    buildInfo += perm + "\n";
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buildInfo;
    }
    
    
    /**
     * If an instance is running, this only sends action_update. Otherwise it starts the service
     * only when the selected device has a readable IP and the active network is a connected Wi-Fi
     * network. A start on O and later uses startForegroundService, matching the startForeground in
     * onCreate.
     */
    public static void startIfConnected(Context context) {
        String ip;
        Intent startServiceIntent;
        if (isRunning) {
            SoundTouchLogger.logVerbose(TAG, "isRunning() CC");
            startServiceIntent = new Intent(context,
                                            DeviceControllerService.class);
            startServiceIntent.setAction("action_update");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }

            WearDeviceUpdateReceiver.markWearDeviceConnected();
        } else {
            ip = getSelectedDeviceIp(context);
            String.format("checkConnection() -- Device IP: %s  Device ID: %s", ip, getSelectedDeviceId(context));
            
            if (ip != null) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Mobile data, other transports or no active network all leave isWiFi false, so
                // nothing is started.
                boolean isWiFi = (activeNetwork != null &&
                                  activeNetwork.getType() ==
                                  ConnectivityManager.TYPE_WIFI &&
                                  activeNetwork.isConnected());
                if (isWiFi) {
                    startServiceIntent = new Intent(context,
                                                    DeviceControllerService.class);
                    startServiceIntent
                            .setAction("action_update");
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(startServiceIntent);
                    } else {
                        context.startService(startServiceIntent);
                    }

                    WearDeviceUpdateReceiver.markWearDeviceConnected();
                }
            }
        }
    }
    
    
    /**
     * Any exception while reading or parsing selectedDevice, including a missing "id" key, makes
     * this return null.
     */
    private static String getSelectedDeviceId(Context context) {
        String deviceId = null;
        try {
            SharedPreferences prefs = context
                    .getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
            JSONObject deviceResponse = new JSONObject(
                    prefs.getString("selectedDevice", null));
            deviceId = deviceResponse.getString("id");
        } catch (Exception e) {
        }
        return deviceId;
    }
    
    /**
     * Any exception while reading or parsing selectedDevice, including a missing "ip" key, makes
     * this return null.
     */
    private static String getSelectedDeviceIp(Context context) {
        String deviceIp = null;
        try {
            SharedPreferences prefs = context
                    .getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
            JSONObject deviceResponse = new JSONObject(
                    prefs.getString("selectedDevice", null));
            deviceIp = deviceResponse.getString("ip");
        } catch (Exception e) {
        }
        return deviceIp;
    }
    
    private void connect() {
        synchronized (lock) {
            SoundTouchLogger.logInfo(TAG, "connect()");
            
            // Rereads the selected device on every call, so a preference change takes effect here.
            deviceId = getSelectedDeviceId(this);
            ipAddress = getSelectedDeviceIp(this);
            
            if (ipAddress != null && deviceId != null) {
                // Reconnects when there is no socket, when the host changed, or when the same host
                // now has a different device id. An unchanged target leaves the live socket alone.
                if (!hasSocket() ||
                    !webSocket.getHost().equalsIgnoreCase(ipAddress) ||
                    (webSocket.getHost().equalsIgnoreCase(ipAddress) &&
                     !webSocket.getDeviceId().equalsIgnoreCase(deviceId))) {
                    
                    SoundTouchLogger.logError(TAG,
                                              "HIDE Notification!  Has socket: " +
                                              hasSocket());
                    
                    if (hasSocket()) {
                        SoundTouchLogger.logInfo(TAG,
                                                 String.format(Locale.US,
                                                               "device changed: %B, IP changed: %B",
                                                               webSocket.getDeviceId().equalsIgnoreCase(
                                                                       deviceId),
                                                               webSocket.getHost().equalsIgnoreCase(
                                                                       ipAddress)));
                    }
                    
                    // Tearing down first also cancels the periodic task, hides the notification
                    // and broadcasts DISCONNECTED.
                    disconnectDevice();
                    
                    try {
                        // The listener routes socket events back to this service's ClientCallback
                        // methods.
                        WebSocketEventListener listener = new WebSocketEventListener();
                        listener.setClient(this);
                        webSocket = new WebSocketClientController(ipAddress,
                                                                  deviceId,
                                                                  listener);
                        
                        
                    } catch (IOException e) {
                        // On failure webSocket stays null after disconnectDevice, so the next
                        // sendRequests tries to connect again.
                        SoundTouchLogger.logDebugException(TAG,
                                                           "IOException",
                                                           e);
                    } catch (URISyntaxException e) {
                        SoundTouchLogger.logDebugException(TAG,
                                                           "URISyntaxException",
                                                           e);
                    }
                    // A new task is made because disconnectDevice cancelled the old one, and a
                    // cancelled TimerTask cannot be scheduled again.
                    periodicTask = new PeriodicUpdateTask();
                    timer.scheduleAtFixedRate(periodicTask, 5000, 5000);
                }
            } else {
                // Without both an id and an IP there is no device to talk to, so the service tears
                // itself down and stops.
                disconnectDevice();
                try {
                    unregisterReceiver(notificationReceiver);
                } catch (IllegalArgumentException ex) {
                }
                prefs.unregisterOnSharedPreferenceChangeListener(this);
                AlbumArtUpdateReceiver.clearArtCache(this);
                isRunning = false;
                this.stopSelf();
            }
        }
    }
    
    /**
     * Works with or without a socket; each call broadcasts DISCONNECTED and hides the notification
     * even when already disconnected.
     */
    private void disconnectDevice() {
        synchronized (lock) {
            SoundTouchLogger.logError(TAG, "disconnectDevice()");
            setVisible(false);
            broadcastDisconnected();
            SoundTouchLogger.logError(TAG, "HIDING Notifications");
            notificationReceiver.hideNotification();
            if (webSocket != null) {
                webSocket.disconnect();
                webSocket = null;
            }
            
            if (periodicTask != null) {
                periodicTask.cancel();
                periodicTask = null;
            }
        }
        
    }
    
    
    /**
     * Called from onResponse. It holds the service monitor, which it shares with setVolume and the
     * broadcast clone.
     */
    public synchronized void handleResponse(SoundTouchMessage responseMessage) {
        try {
            Element responseElement = responseMessage.response;
            
            SoundTouchLogger.logInfo(TAG, "Received response: " +
                                          responseMessage.path.toUpperCase());
            
            // Replies to the four queries are routed by path; anything else is treated as a device
            // event whose body may carry several updates.
            if (responseMessage.path.equals("info")) {
                ResponseParser.parseDevice(responseElement, deviceState);
            } else if (responseMessage.path.equals("now_playing")) {
                SoundTouchLogger.logInfo(TAG, "(now playing updated)");
                ResponseParser.parseNowPlaying(responseElement,
                                               deviceState,
                                               translations);
            } else if (responseMessage.path.equals("volume")) {
                // A volume message with no body is state to parse. One with a body is taken as the
                // reply to setVolume's request: it frees the slot and sends any cached value.
                if (responseMessage.body == null) {
                    ResponseParser.parseVolume(responseElement, deviceState);
                } else {
                    volumeInFlight = false;
                    if (pendingVolume != -1) {
                        setVolume(pendingVolume);
                    }
                }
            } else if (responseMessage.path.equals("presets")) {
                SoundTouchLogger.logInfo(TAG, "(presets updated)");
                ResponseParser.parsePresets(responseElement,
                                            deviceState,
                                            translations);
            } else {
                if (responseMessage.response.getElementsByTagName("nowPlaying")
                                            .getLength() > 0) {
                    ResponseParser.parseNowPlaying(
                            (Element) responseMessage.response.getElementsByTagName(
                                    "nowPlaying").item(0),
                            deviceState,
                            translations);
                }
                // presetsUpdated only marks the event; the preset data is read from a separate
                // presets element.
                if (responseMessage.response.getElementsByTagName(
                        "presetsUpdated").getLength() > 0) {
                    ResponseParser.parsePresets(
                            (Element) responseMessage.response.getElementsByTagName(
                                    "presets").item(0),
                            deviceState,
                            translations);
                }
                // A volume event is not parsed. A fresh volume query is sent instead, and its
                // reply updates the state.
                if (responseMessage.response.getElementsByTagName(
                        "volumeUpdated").getLength() > 0) {
                    SoundTouchLogger.logInfo(TAG, "(volumeUpdated)");
                    sendRequests(SoundTouchMessage.VOLUME);
                }
            }
            // Every handled response schedules a broadcast, even one that changed nothing.
            scheduleUpdateBroadcast();
        } catch (Exception e) {
            // Any parse error skips the broadcast and is only logged.
            SoundTouchLogger.logDebug(TAG,
                                      "Exception: handleResponse(): Response:" +
                                      responseMessage
                                              .toString());
        }
    }
    
    
    /**
     * Requires a non-null webSocket; sendRequests calls this only after hasSocket returns true.
     */
    private boolean isSocketConnected() {
        boolean result = false;
        synchronized (lock) {
            result = webSocket.isConnected();
        }
        return result;
    }
    
    
    private final boolean isVisible() {
        return visible;
    }
    
}
