/*
 * Runs on the watch as a Wearable listener service that turns messages and data items from the
 * paired handheld into one ongoing full-screen notification, with a main card plus a controls page
 * and a quick-presets page. "/device" messages store the state JSON in default preferences and
 * show the notification if it is hidden; "/disconnect" and capability reports with no reachable or
 * no nearby handheld cancel it and clear the stored state and cached art. Changed data items are
 * frozen and handed to a background album-art thread, whose id is kept in private preferences so
 * that only the newest thread's completion callback writes art file names and refreshes the
 * notification. A static hidden flag makes the notification get built only when it goes from
 * hidden to shown. A short-lived API client is connected on demand for capability lookups and
 * asset reads, then disconnected.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.WearableExtender;
import android.support.v4.app.NotificationManagerCompat;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.tellalin.soundtouch.nuremberg.common.DeviceState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Listens for 1. updates to the device state, 2. updates to capabilities
 * The service is started when a Message or DataEvent is received, even if our UI is not running.
 */
public class WearListenerService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks,
        OnAlbumArtDataEventListener,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = WearListenerService.class.getSimpleName();
    /**
     * The private preferences file is named after TAG and holds the logging level and the id of
     * the latest album-art thread. The default preferences hold "state", "artUrl", "artFile" and
     * "artFileComp".
     */
    private static final String LOCAL_PREFS_FILE = WearListenerService.TAG;
    private static final String LOCAL_PREFS_KEY_THREAD_ID = "KEY_THREAD_ID";
    private static final String SIMPLE_DATE_FORMAT = "MM-dd-yyy HH:mm:ss.SSSZ";
    private static final String CONNECTION_STATUS_CAPABILITY_NAME = "soundtouch_app_connection_capability";
    /**
     * A single id is used everywhere, so each notify replaces the visible card and one cancel
     * removes it.
     */
    private static final int NOTIFY_ID = 1;
    protected static Thread mAlbumArtThread;
    /**
     * Sentinel returned when no album-art thread id has been stored yet; onDataChanged skips the
     * interrupt search when it reads this value.
     */
    private static final int LOCAL_PREFS_INVALID_THREAD_ID = -999;

    /* Pending intent pages wear side */
    private static final int REQUEST_MAIN = 2;
    /**
     * Request codes for the PendingIntents of the main card, the controls page and the
     * quick-presets page.
     */
    private static final int REQUEST_VOLUME = 3;
    private static final int REQUEST_PRESETS = 4;


    private Object mLockingObject = new Object();
    /**
     * Both page notifications are built once in onCreate and appended to every main notification
     * that createNotification builds.
     */
    private Notification controlsPage;
    private Notification quickPresetsPage;
    private PendingIntent mainIntent;

    private PendingIntent controlsIntent;
    private PendingIntent quickPresetsIntent;

    protected String mAlbumArtThreadId;

    /**
     * Album art is cached in the app's cache directory, and clearImages deletes the files in this
     * same folder.
     */
    public static File getArtWorkFolder(Context context) {
        File cacheDir = context.getCacheDir();
        CLogging.d(TAG, "getArtWorkFolder(): Debug: false, Path: " + cacheDir);
        return cacheDir;
    }

    /**
     * Reads the level from the private preferences, defaulting to "0", and starts logging with it.
     * Runs from onCreate and again after a "/loggingLevel" message has changed the stored level
     * and logging has been shut down.
     */
    private void initLogger(String deviceType) {
        String logLevel = mServicePrefs.getString("loggingLevel", "0");
        CLogging.initializeLogback(this, deviceType, logLevel);
        CLogging.i("APPLICATION INFO", getAppInfo());
    }

    /**
     * Builds a newline-separated string of version, SDK and requested-permission details for the
     * log. Any exception is printed, and whatever text was gathered before it is returned.
     */
    private String getAppInfo() {
        String appInfo = new String();

        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();

            appInfo += "\n" + "VersionName: " + packageManager.getPackageInfo(packageName, 0).versionName;
            appInfo += "\n" + "VersionCode: " + packageManager.getPackageInfo(packageName, 0).versionCode;
            appInfo += "\n" + "targetSdkVersion: "
                    + packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).applicationInfo.targetSdkVersion;

            appInfo += "\n" + "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT;
            appInfo += "\n" + "Build.VERSION.CODENAME: " + Build.VERSION.CODENAME;
            appInfo += "\n" + "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE;

            // requestedPermissions can be null, for example when the manifest requests none; in
            // that case the "Permissions:" section is left out.
            String[] permissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                appInfo += "\n" + "Permissions: ";
                for (String str : permissions) {
                    appInfo += str + "\n";
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return appInfo;
    }


    private SharedPreferences mServicePrefs;
    /**
     * Default preferences, which the static getState also reads, so state written here is visible
     * to other components through that method.
     */
    private SharedPreferences prefs;
    private static boolean playable = false;
    /**
     * Static, so the flag lasts across service instances within the process. It starts true, so
     * the first device state received creates the notification.
     */
    private static boolean isNotificationHidden = true;

    /**
     * Api Client
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        CLogging.d(TAG, "onCreate()");

        // Both preference objects must exist before initLogger runs, because it reads the logging
        // level from mServicePrefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mServicePrefs = getSharedPreferences(LOCAL_PREFS_FILE, Context.MODE_PRIVATE);

        initLogger("Watch");

        // The client is only built here. onConnectedNodes and loadBitmapFromAsset connect it, and
        // each use is followed by a disconnect.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mainIntent = PendingIntent.getActivity(
                getApplicationContext(),
                REQUEST_MAIN,
                new Intent(getApplicationContext(), MainCardActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        controlsIntent = PendingIntent.getActivity(
                getApplicationContext(),
                REQUEST_VOLUME,
                new Intent(this, ControlsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The page shows ControlsActivity full screen through its display intent; quickPresetsPage
        // below does the same for QuickPresetsActivity.
        controlsPage = new NotificationCompat.Builder(getApplicationContext())
                .extend(new NotificationCompat.WearableExtender().setDisplayIntent(controlsIntent).setCustomSizePreset(WearableExtender.SIZE_FULL_SCREEN))
                .build();

        quickPresetsIntent = PendingIntent.getActivity(
                getApplicationContext(),
                REQUEST_PRESETS,
                new Intent(this, QuickPresetsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        quickPresetsPage = new NotificationCompat.Builder(getApplicationContext())
                .extend(new NotificationCompat.WearableExtender().setCustomSizePreset(WearableExtender.SIZE_FULL_SCREEN).setDisplayIntent(quickPresetsIntent))
                .build();
    }

    /**
     * Logs the peer device that was disconnected.
     *
     * @param peer device we have disconnected from
     */
    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        CLogging.w(TAG, "Peer device DISCONNECTED: " + peer.getDisplayName());
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
    }

    @Override
    public void onConnectedNodes(List<Node> nodes) {
        super.onConnectedNodes(nodes);
        // If the client is already connected, the capability lookup runs at once. Otherwise
        // connect() is called, and onConnected performs the same lookup followed by a disconnect.
        if (mGoogleApiClient.isConnected()) {
            updateStatus();
            mGoogleApiClient.disconnect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * onConnect callback for google api callback
     *
     * @param bundle connection information
     */
    @Override
    public void onConnected(Bundle bundle) {
        updateStatus();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        CLogging.e(TAG, "onConnectionFailed()");
        CLogging.e(TAG, String.format(Locale.US,
                "Error Message: %s, Error Code: %d",
                connectionResult.getErrorMessage(),
                connectionResult.getErrorCode()
        ));
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Handles the device state, disconnect and logging level messages sent by the handheld.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Any exception, including a JSON parse failure, is logged and swallowed, so one bad
        // message does not stop the service.
        try {
            CLogging.d(TAG, String.format("onMessageReceived() -- path: %s", messageEvent.getPath()));
            if ("/device".equals(messageEvent.getPath())) {
                // The payload bytes are decoded with the platform default charset.
                String stateJSON = new String(messageEvent.getData());
                if (stateJSON != null) {
                    CLogging.v(TAG, "deviceUpdate() " + stateJSON);
                    DeviceState state = new com.google.gson.Gson().fromJson(stateJSON, DeviceState.class);
                    if (state != null) {
                        // The raw JSON string is stored, not the parsed object, and commit writes
                        // it synchronously so that getState can parse it again later.
                        prefs.edit().putString("state", stateJSON).commit();

                        String artUrl = getSavedArtUrl();
                        CLogging.d(TAG, "SAVED artUrl: " + artUrl);
                        CLogging.d(TAG, "WHAT WAS RECEVIED - state.nowPlaying.art: " + state.nowPlaying.art);
                        if (state.nowPlaying.art != null && !state.nowPlaying.art.equals(artUrl)
                                || state.nowPlaying.art == null || state.nowPlaying.art.isEmpty()) {
                            CLogging.d(TAG, "art = null");
                        }

                        // If the notification is already showing, this does nothing, because
                        // updateNotification builds a notification only while the hidden flag is
                        // set.
                        updateNotification(state);
                    } else {
                        CLogging.e(TAG, "onMessageReceived: DeviceState: Null, stateJSON: " + stateJSON);
                    }
                } else {
                    CLogging.e(TAG, "onMessageReceived: messageEvent.getData(): Null");
                }
            } else if ("/disconnect".equals(messageEvent.getPath())) {
                // Cancels the card, removes the stored state and deletes the cached art, so the
                // next "/device" message creates a fresh notification.
                hideNotification();
            } else if ("/loggingLevel".equals(messageEvent.getPath())) {
                String logLevel = new String(messageEvent.getData());
                if (logLevel != null) {
                    CLogging.d(TAG, "Received the log level:" + logLevel);
                    // Logging is restarted only when the new level differs from the stored one,
                    // which is compared against "0" when nothing has been stored.
                    if (!mServicePrefs.getString("loggingLevel", "0").equals(logLevel)) {
                        mServicePrefs.edit().putString("loggingLevel", logLevel).commit();
                        CLogging.exitLogback();
                        initLogger("Watch");
                    }
                } else {
                    CLogging.e(TAG, "onMessageReceived: logLevel: messageEvent.getData(): Null");
                }
            } else if ("/authServer".equals(messageEvent.getPath())) {
                // auth server messages are ignored on the watch
            } else {
                CLogging.d(TAG, "invalid path: \"" + messageEvent.getPath() + "\"");
            }
        } catch (Exception ex) {
            CLogging.e(TAG, "onMessageReceived: Exception", ex);
        }
    }


    /**
     * Hands the changed data items to a new album art thread, interrupting the previous one.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        CLogging.d(TAG, "onDataChanged()");
        if (!dataEvents.getStatus().isSuccess()) {
            CLogging.e(TAG, String.format("DataEventBuffer had an error. Message: %s",
                    dataEvents.getStatus().getStatusMessage()));
        } else {
            // Events are frozen into copies because they are handed to another thread that
            // outlives this callback and the buffer passed to it.
            ArrayList<DataEvent> frozenEventArray = new ArrayList<>();

            for (int i = 0; i < dataEvents.getCount(); i++) {
                // If the data has been deleted ignore it.
                if (DataEvent.TYPE_DELETED != dataEvents.get(i).getType()) {
                    frozenEventArray.add(dataEvents.get(i).freeze());
                }
            }

            long previousThreadId;
            // Reads and writes of the thread id are synchronized on mServicePrefs, because
            // onAlbumArtDataEventComplete reads the id from the worker thread.
            synchronized (mServicePrefs) {
                previousThreadId = mServicePrefs.getLong(LOCAL_PREFS_KEY_THREAD_ID, LOCAL_PREFS_INVALID_THREAD_ID);
            }

            /*
             * if we have a previous thread interrupt it..
             */
            if (previousThreadId != LOCAL_PREFS_INVALID_THREAD_ID) {
                // Only the current thread's group is searched. enumerate may fill fewer slots than
                // activeCount reported, so the loop is bounded by its return value.
                ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
                Thread[] threads = new Thread[currentGroup.activeCount()];
                int threadCount = currentGroup.enumerate(threads);
                for (int i = 0; i < threadCount; i++) {
                    // For example, with a stored id of 42, the thread with id 42 gets an interrupt
                    // request and the search stops. The runnable has to check the interrupt flag
                    // for this to take effect.
                    if (previousThreadId == threads[i].getId()) {
                        threads[i].interrupt();
                        CLogging.w(TAG, "INTERRUPTING Thread ID: " + threads[i].getId());
                        break;
                    }
                }
            }

            /*
             * start new thread..
             */
            if (!frozenEventArray.isEmpty()) {
                Thread albumArtThread = new Thread(new AlbumArtDataEventRunnable(frozenEventArray, this, this), "AlbumArtThread");

                synchronized (mServicePrefs) {
                    // The id is committed before start(), so the new thread cannot finish and
                    // compare ids before its own id has been recorded.
                    mServicePrefs.edit().putLong(LOCAL_PREFS_KEY_THREAD_ID, albumArtThread.getId()).commit();
                }

                albumArtThread.start();
                CLogging.d(TAG, "Processing album art  in: " + Thread.currentThread().getId() + " with thread id: " + albumArtThread.getId());
            }

        }

    }

    @Override
    public void onAlbumArtDataEventComplete(String url, Map<AlbumArtDataEventRunnable.AlbumArtType, File> artStoreFiles) {
        CLogging.d(TAG, "onDataChangedEventArtThreadComplete");

        // Called from the album-art thread, so the current thread's id identifies which run
        // finished. A run that a newer one has replaced finds a different stored id, and its
        // results are dropped.
        long callbackThreadId = Thread.currentThread().getId();
        long storedThreadId;

        synchronized (mServicePrefs) {
            // The default of -1 cannot match a real thread id, because Java thread ids are
            // positive.
            storedThreadId = mServicePrefs.getLong(LOCAL_PREFS_KEY_THREAD_ID, -1);
        }

        CLogging.d(TAG, "Stored thread Id: " + storedThreadId + " callback thread id: " + callbackThreadId);

        if (storedThreadId == callbackThreadId) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // artUrl is written even when no files came back, so the stored URL always names the
            // art most recently processed.
            prefsEditor.putString("artUrl", url);
            if (!artStoreFiles.isEmpty()) {
                for (Map.Entry<AlbumArtDataEventRunnable.AlbumArtType, File> entry : artStoreFiles.entrySet()) {
                    CLogging.d(TAG, "ThreadIds are the SAME... UPDATING notification with filename: " + String.valueOf(entry.getValue()));
                    switch (entry.getKey()) {
                        case COMPLICATION:
                            // Only the file name is stored; the file itself lives in
                            // getArtWorkFolder.
                            prefsEditor.putString("artFileComp", entry.getValue().getName());
                            break;
                        case NORMAL:
                            prefsEditor.putString("artFile", entry.getValue().getName());
                            break;
                        default:
                            CLogging.e(TAG, "Invalid album art key: " + String.valueOf(entry.getKey()));
                    }
                }
            }
            prefsEditor.commit();

            // The state is parsed again from the stored JSON, and a notification is created only
            // if it is currently hidden.
            updateNotification(getState(this));
        } else {
            CLogging.d(TAG, "ThreadIds are the NOT THE SAME... =====>> NOT UPDATING notification");
        }

    }

    /**
     * Logs that a channel has been closed.
     *
     * @param channel the closed channel
     */
    @Override
    public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        CLogging.d(TAG, "onChannelClosed()");
        super.onChannelClosed(channel, closeReason, appSpecificErrorCode);
    }

    @Override
    public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onInputClosed(channel, closeReason, appSpecificErrorCode);
        CLogging.d(TAG, "onInputClosed()");
    }

    @Override
    public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        super.onOutputClosed(channel, closeReason, appSpecificErrorCode);
        CLogging.d(TAG, "onOutputClosed()");
    }

    /**
     * Updates the status of connected clients.
     */
    private void updateStatus() {
        CLogging.d(TAG, "updateStatus()");
        // FILTER_REACHABLE limits the result to nodes currently reachable that advertise the
        // connection capability; the result arrives asynchronously in the callback below.
        PendingResult<CapabilityApi.GetCapabilityResult> result = Wearable.CapabilityApi.getCapability(
                mGoogleApiClient, CONNECTION_STATUS_CAPABILITY_NAME, CapabilityApi.FILTER_REACHABLE
        );

        result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            /**
             * Called with the result of the capability lookup.
             */
            @Override
            public void onResult(@NonNull CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getStatus().isSuccess()) {
                    updateConnectionCapability(getCapabilityResult.getCapability());
                } else {
                    CLogging.e(TAG, String.format("FAILED to get capabilities.  Status: %s",
                            getCapabilityResult.getStatus().getStatusMessage()));
                }
            }
        });
    }

    /**
     * Hides the notification if no connected device has the capability, otherwise logs the nearby ones.
     *
     * @param capabilityInfo
     */
    private void updateConnectionCapability(CapabilityInfo capabilityInfo) {
        Set<Node> connectedNodes = capabilityInfo.getNodes();

        // An empty set hides the notification. A non-empty set only logs the nearby nodes and
        // never shows the card.
        if (connectedNodes.isEmpty()) {
            CLogging.d(TAG, "NO CONNECTED HANDHELDS");
            hideNotification();
        } else {
            for (Node node : connectedNodes) {
                if (node.isNearby()) {
                    CLogging.d(TAG, "CONNECTED HANDHELD FOUND: " + node.getDisplayName());
                }
            }
        }
    }

    private void hideNotification() {
        CLogging.d(TAG, "hideNotification");

        // Cancels the card, removes the state, deletes the art cache, then sets the flag, so the
        // next device state rebuilds the notification.
        NotificationManagerCompat.from(this).cancel(NOTIFY_ID);

        // Putting null removes the key, so getState then parses null and returns null.
        prefs.edit().putString("state", null).commit();

        clearImages();

        isNotificationHidden = true;
    }

    /**
     * Decoded once and cached statically, then reused for every notification that is created.
     */
    private static Bitmap stLogo;

    private void updateNotification(DeviceState state) {
        if (isNotificationHidden) {
            isNotificationHidden = false;
            createNotification(state);
        }
    }

    private void createNotification(DeviceState state) {
        // The notification is ongoing, so the user cannot swipe it away. It is also local-only, so
        // it stays on the watch instead of being bridged to other devices.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLocalOnly(true)
                        .setOngoing(true)
                        .setContentTitle(getResources().getString(R.string.title_activity_voice_command));

        WearableExtender wearableExtender = new WearableExtender();

        if (stLogo == null) {
            stLogo = BitmapFactory.decodeResource(getResources(), R.drawable.black_bg);
        }
        wearableExtender.setBackground(stLogo);

        wearableExtender.setHintHideIcon(true)
                .setHintScreenTimeout(WearableExtender.SCREEN_TIMEOUT_LONG)
                .setDisplayIntent(mainIntent)
                .setCustomSizePreset(WearableExtender.SIZE_FULL_SCREEN);

            /*
            * IMPORTANT: The order in which you add the pages to notification sets the order in which they
            * are displayed.
            */
        wearableExtender.addPage(this.controlsPage);
        wearableExtender.addPage(this.quickPresetsPage);

        notificationBuilder.extend(wearableExtender);
        Notification notification = notificationBuilder.build();

        // The same NOTIFY_ID replaces any notification already posted under it.
        NotificationManagerCompat.from(getApplicationContext()).notify(NOTIFY_ID, notification);
    }

    /**
     * Extracts {@link android.graphics.Bitmap} data from the
     * {@link com.google.android.gms.wearable.Asset}
     */
    public Bitmap loadBitmapFromAsset(Asset asset) {
        // Both the connection and the asset read block, so this must run on a worker thread;
        // blockingConnect throws if it is called on the main thread.
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // Waits at most one second to connect; the asset await below has no timeout.
        final long TIMEOUT = 1;
        Bitmap bmp = null;
        ConnectionResult result =  mGoogleApiClient.blockingConnect(TIMEOUT, TimeUnit.SECONDS);
        if (result.isSuccess()) {
            // convert asset into a file descriptor and block until it's ready
            InputStream assetInputStream =
                    Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await().getInputStream();
            // The client is disconnected as soon as the stream has been obtained, before the
            // stream is decoded.
            mGoogleApiClient.disconnect();

            if (assetInputStream == null) {
                CLogging.e(TAG, "Requested an unknown Asset.");
            } else {
                // decode the stream into a bitmap
                bmp = BitmapFactory.decodeStream(assetInputStream);
                try {
                    assetInputStream.close();
                } catch (IOException e) {
                }
            }
        } else {
            CLogging.e(TAG, "Connection failed to the handheld!");
        }
        return bmp;
    }

    private void clearImages() {
        CLogging.d(TAG, "delete art cache");
        // Removing the URL and file names makes the next art received count as new, and no
        // preference keeps pointing at a deleted file.
        prefs.edit().putString("artUrl", null).putString("artFile", null).putString("artFileComp", null).commit();
        File cacheDir = getArtWorkFolder(this);
        try {
            // An IOException during deletion is ignored, so files may remain even though the
            // preferences were already cleared.
            AlbumArtDataEventRunnable.deleteFilesInDirectory(cacheDir);
        } catch (IOException e) {

        }
    }

    /**
     * reads the last device state saved in the preferences
     *
     * @param c context used to read the preferences
     * @return the current state
     */
    public static DeviceState getState(Context c) {
        // Returns null when no state is stored, for example after hideNotification, because Gson
        // returns null for a null JSON string.
        return new com.google.gson.Gson().fromJson(
                PreferenceManager.getDefaultSharedPreferences(c).getString("state", null),
                DeviceState.class);
    }

    /**
     * extracts last fetched art url from preferences
     */
    private String getSavedArtUrl() {
        return prefs.getString("artUrl", null);
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
        CLogging.d(TAG, String.format("onCapabilityChanged() -- Capability Name: %s", capabilityInfo.getName()));
        // The name is matched case-insensitively. Any node that is not nearby hides the
        // notification, even when other nodes are nearby. For example, with one nearby and one
        // distant node, the card is hidden once, and hideNotification runs again for each further
        // distant node.
        if (capabilityInfo.getName().equalsIgnoreCase(CONNECTION_STATUS_CAPABILITY_NAME)) {
            Set<Node> connectedNodes = capabilityInfo.getNodes();
            CLogging.d(TAG, "number of nodes reporting: " + connectedNodes.size());
            if (connectedNodes.size() == 0) {
                hideNotification();
            } else {
                for (Node node : connectedNodes) {
                    CLogging.d(TAG, String.format(Locale.US, "Node Name: %s, IsNearby: %b",
                            node.getDisplayName(),
                            node.isNearby()));
                    if (!node.isNearby()) {
                        hideNotification();
                    }
                }
            }
        }
    }
}
