/*
 * Forwards player state, disconnect notices and album art from broadcasts to connected wearables.
 * Its fields are static, so they outlive each receiver instance. They hold the last state for
 * deduplication, one lazily built GoogleApiClient, the current art assets, and a flag set by
 * markWearDeviceConnected. Each accepted broadcast starts a worker thread. Under the class lock,
 * that thread connects with a 500 ms timeout, lists the connected nodes, sends the message or data
 * item for the action, and disconnects. An UPDATE that arrives while the flag is set also pushes
 * the logging level and album art.
 */
package com.tellalin.soundtouch.nuremberg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearDeviceUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = NuremIds.toNuremId("WearDeviceUpdateReceiver");
    /**
     * The last "state" extra that was forwarded; an UPDATE carrying the same state is ignored.
     * While it is null, no action of any kind is processed.
     */
    private static String lastState;
    /**
     * Built once on first use and then connected and disconnected for each broadcast, always
     * inside the class lock.
     */
    private static GoogleApiClient apiClient;

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    /**
     * URL the current albumArt was made from; null forces updateAlbumArt to regenerate.
     */
    private static String artUrl = null;
    private static Asset albumArt = null;
    private static Asset albumArtComp = null;

    /**
     * Set by markWearDeviceConnected and cleared after the next UPDATE has sent the config.
     */
    private static boolean configPending = false;

    private static Asset bitmapToAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value of 100 has no effect on the output bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    private Collection<String> getConnectedNodeIds() {
        // await blocks until the node list arrives, so this must run off the main thread, as the
        // worker thread in onReceive does.
        NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient).await();
        List<String> nodeIds = new ArrayList<>();

        for (final Node node : result.getNodes()) {
            nodeIds.add(node.getId());
        }
        return nodeIds;
    }

    /**
     * Regenerates only when artUrl is null or differs from the current URL. If no bitmap is
     * available, artUrl is reset to null so the next call tries again, and albumArt keeps its
     * previous asset.
     */
    private static synchronized void updateAlbumArt(Context context) {
        String newUrl = AlbumArtUpdateReceiver.getArtUrl(context);

        if ((artUrl == null) || !(artUrl.equals(newUrl))) {
            artUrl = newUrl;
            Bitmap bm = AlbumArtUpdateReceiver.getArtBitmap(context);
            if (bm != null) {
                // The original and the 250x250 copy are both recycled once encoded, since only the
                // asset bytes are kept.
                Bitmap scaledArt = Bitmap.createScaledBitmap(bm, 250, 250, false);
                albumArt = bitmapToAsset(scaledArt);
                bm.recycle();
                scaledArt.recycle();
            } else {
                artUrl = null;
            }

            // Runs only on devices reporting this system feature; elsewhere albumArtComp keeps
            // whatever value it had.
            PackageManager manager = context.getPackageManager();
            if (manager.hasSystemFeature("com.tagheuer.connected")) {
                SoundTouchLogger.logInfo(TAG, "TAG Complication - generating 112px album art");
                // The bitmap is fetched again because the first one was already recycled above.
                bm = AlbumArtUpdateReceiver.getArtBitmap(context);
                if (bm != null) {
                    Bitmap complicationArt = Bitmap.createScaledBitmap(bm, 112, 112, false);
                    albumArtComp = bitmapToAsset(complicationArt);
                    bm.recycle();
                    complicationArt.recycle();
                } else {
                    albumArtComp = null;
                }
            }
        }
    }

    /**
     * Resets the dedup state and artUrl so the next UPDATE and art update are sent even if nothing
     * changed, and sets configPending.
     */
    public static void markWearDeviceConnected() {
        SoundTouchLogger.logInfo(TAG, "newWearDeviceConnected");
        lastState = "";
        artUrl = "";
        configPending = true;
    }

    private void sendArtUpdate() {
        try {
            PutDataMapRequest artMap = PutDataMapRequest.create("/art");
            artMap.getDataMap().putAsset("art", albumArt);
            artMap.getDataMap().putString("artUrl", artUrl);
            if (albumArtComp != null) {
                artMap.getDataMap().putAsset("artFileComp", albumArtComp);
            }
            // Urgent asks the data layer to sync right away; the item is then put and a delete of
            // the same URI is requested. Any exception is printed and swallowed.
            artMap.setUrgent();
            PutDataRequest putRequest = artMap.asPutDataRequest();

            Wearable.DataApi.putDataItem(apiClient, putRequest);
            Wearable.DataApi.deleteDataItems(apiClient, artMap.getUri());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void sendToNodes(Collection<String> nodeIds, final String path, byte[] bytes) {
        for (final String nodeId : nodeIds) {
            // One message per node; each result is only logged, and failures are not retried.
            com.google.android.gms.common.api.PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi.sendMessage(apiClient, nodeId, path, bytes);

            // Set a callback to deal with the result of the sent message.
            pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                    String logMsg = nodeId + " onResult() " +
                            sendMessageResult.getStatus().isSuccess();
                    SoundTouchLogger.logVerbose(TAG, logMsg);
                }
            });

        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SoundTouchLogger.logVerbose(TAG, "onRecieve  action: " + intent.getAction());
        final String action = intent.getAction();

        if (action.equals("com.tellalin.soundtouch.UPDATE")) {
            if (intent.getStringExtra("state").equals(lastState)) {
                return;
            }
            lastState = intent.getStringExtra("state");
        }


        // DISCONNECTED and ART_UPDATE broadcasts are handled only after at least one UPDATE has
        // set lastState.
        if (lastState != null) {
            // A separate thread is needed because blockingConnect and await block. The class lock
            // serializes broadcasts so only one thread uses apiClient at a time. It is the same
            // monitor as static synchronized updateAlbumArt, which re-enters it safely.
            new Thread() {
                @Override
                public void run() {
                    synchronized (WearDeviceUpdateReceiver.class) {
                        if (apiClient == null) {
                            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context.getApplicationContext());
                            builder.addApi(Wearable.API);
                            apiClient = builder.build();
                        }

                        if (!apiClient.isConnected()) {
                            // Waits at most 500 ms; on failure the thread returns without sending
                            // anything.
                            ConnectionResult connectionResult = apiClient.blockingConnect(500, TIMEOUT_UNIT);
                            if (!connectionResult.isSuccess()) {
                                SoundTouchLogger.logVerbose(TAG, "Could not connect to wearable API");
                                return;
                            }
                        }

                        Collection<String> nodeIds = getConnectedNodeIds();
                        // With no nodes the client is disconnected at once, and nothing is sent.
                        if (nodeIds.size() == 0) {
                            SoundTouchLogger.logVerbose(TAG, "No connected wearables");
                            apiClient.disconnect();
                            return;
                        }

                        if (action.equals("com.tellalin.soundtouch.UPDATE")) {
                            // The state string goes out as bytes in the default charset.
                            sendToNodes(nodeIds, "/device", lastState.getBytes());
                            if (configPending) {
                                SoundTouchLogger.logInfo(TAG, "Send the config to the connected devices");
                                sendLoggingLevel(context, nodeIds);
                                updateAlbumArt(context);
                                sendArtUpdate();
                                configPending = false;
                            }
                        } else if (action.equals("com.tellalin.soundtouch.DISCONNECTED")) {
                            sendToNodes(nodeIds, "/disconnect", new byte[0]);
                        } else if (action.equals("com.tellalin.soundtouch.ART_UPDATE")) {
                            updateAlbumArt(context);
                            sendArtUpdate();
                        }

                        // Disconnects after every broadcast, so the next one reconnects.
                        if (apiClient != null) {
                            apiClient.disconnect();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Reads "loggingLevel" from the "prefs_nuremberg" preferences, with a default of "0", and
     * sends it as text bytes to every given node.
     */
    public void sendLoggingLevel(Context context, Collection<String> nodeIds) {
        SharedPreferences settings = context.getSharedPreferences("prefs_nuremberg", Context.MODE_PRIVATE);
        String level = settings.getString("loggingLevel", "0");
        sendToNodes(nodeIds, "/loggingLevel", level.getBytes());
    }

}
