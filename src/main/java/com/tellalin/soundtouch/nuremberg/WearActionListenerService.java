/*
 * Relays commands from a paired watch to DeviceControllerService and reacts when reachable
 * wearables change. An incoming message path is mapped through PATH_ACTIONS to an intent action,
 * and volume and preset payloads are parsed from decimal text into int extras. The GoogleApiClient
 * is built in onCreate but connected only from onConnectedNodes. Its onConnected callback then
 * runs updateStatus, which queries the wear connection capability. That result either starts the
 * controller when a nearby node is present or sends action_hidden when no node is reachable. The
 * client is disconnected in onDestroy.
 */
package com.tellalin.soundtouch.nuremberg;

import android.content.Intent;
import android.os.Bundle;

import com.tellalin.soundtouch.nuremberg.common.NuremIds;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WearActionListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = NuremIds.toNuremId(WearActionListenerService.class.getSimpleName());

    /**
     * Maps message paths to controller intent actions; a path missing here is logged and dropped
     * by onMessageReceived.
     */
    private static final HashMap<String, String> PATH_ACTIONS = new HashMap<String, String>() {
        {
            put("/play", "action_play");
            put("/pause", "action_pause");
            put("/next", "action_next");
            put("/prev", "action_prev");
            put("/volume", "action_volume");
            put("/power", "action_power");
            put("/visible", "action_visible");
            put("/hidden", "action_hidden");
            put("/preset", "action_preset");
        }
    };

    /**
     * Created in onCreate and disconnected in onDestroy; connect is requested only from
     * onConnectedNodes.
     */
    private GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Wearable.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    private void startDeviceController() {
        // Delegates to DeviceControllerService.startIfConnected, which makes its own decision
        // about whether to start.
        DeviceControllerService.startIfConnected(this);
    }

    private void sendHiddenAction() {
        startService(new Intent(this, DeviceControllerService.class).setAction("action_hidden"));
    }

    private void updateStatus() {
        SoundTouchLogger.logInfo(TAG, "updateStatus");

        // FILTER_REACHABLE limits the answer to nodes that can be reached right now. The result
        // arrives asynchronously in the callback below, and a failed status is only logged.
        Wearable.CapabilityApi.getCapability(apiClient, "soundtouch_wear_connection_capability", CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getStatus().isSuccess()) {
                    updateConnectionCapability(getCapabilityResult.getCapability());
                } else {
                    SoundTouchLogger.logInfo(TAG, "FAILED to get capabilities.  Status: " + getCapabilityResult.getStatus().getStatusCode());
                }
            }
        });
    }

    /**
     * Three outcomes: an empty node set sends action_hidden; a set with a nearby node starts the
     * controller once; a non-empty set with no nearby node does nothing.
     */
    private void updateConnectionCapability(CapabilityInfo capability) {
        SoundTouchLogger.logInfo(TAG, "updateConnectionCapability()");
        Set<Node> connectedNodes = capability.getNodes();
        if (!connectedNodes.isEmpty()) {
            boolean connected = false;
            for(Node node : connectedNodes) {
                if(node.isNearby()) {
                    connected = true;
                    SoundTouchLogger.logInfo(TAG, "New connected device: " + node.getDisplayName());
                    // One nearby node is enough, so the loop stops at the first one found.
                    break;
                }
            }
            if(connected) {
                startDeviceController();
            }
        } else {
            SoundTouchLogger.logInfo(TAG, "NO CONNECTED WEARABLES");
            sendHiddenAction();
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capability) {
        super.onCapabilityChanged(capability);
        SoundTouchLogger.logInfo(TAG, "onCapabilityChanged() -- Capability: " + capability.getName());
        if ("soundtouch_wear_connection_capability".equals(capability.getName())) {
            for(Node node : capability.getNodes()) {
                if(node.isNearby()) {
                    DeviceControllerService.startIfConnected(this);
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        updateStatus();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // do nothing
    }

    @Override
    public void onPeerConnected(Node wearNode) {
        super.onPeerConnected(wearNode);
        SoundTouchLogger.logInfo(TAG, "onPeerConnected " + wearNode.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node wearNode) {
        super.onPeerDisconnected(wearNode);
        SoundTouchLogger.logInfo(TAG, "onPeerDisconnected " + wearNode.getDisplayName());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        SoundTouchLogger.logInfo(TAG, "onConnectionFailed()");
        String message = String.format(Locale.US, "Error Code: %d, Error Message: %s", connectionResult.getErrorCode(), connectionResult.getErrorMessage());
        SoundTouchLogger.logDebug(TAG, message);
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        SoundTouchLogger.logInfo(TAG, "onMessageReceived() PATH: " + event.getPath());
        Intent intent = new Intent(this, DeviceControllerService.class);
        // A null lookup means the path is unknown; such messages start no service.
        String action = PATH_ACTIONS.get(event.getPath());

        if (action != null) {
            intent.setAction(action);
            if(action.equals("action_volume")) {
                // The payload is decoded with the platform default charset and parsed as decimal,
                // so bytes "35" become extra_volume 35. A non-numeric payload makes parseInt throw
                // NumberFormatException, which nothing here catches.
                String volumeStr = new String(event.getData());
                int volume = Integer.parseInt(volumeStr);
                intent.putExtra("extra_volume", volume);
            }
            else if(action.equals("action_preset")) {
                // Parsed the same way as the volume, e.g. payload "3" becomes extra_preset 3.
                String presetStr = new String(event.getData());
                int presetNum = Integer.parseInt(presetStr);
                intent.putExtra("extra_preset", presetNum);
            }
            // Every mapped path, including the ones without extras, starts DeviceControllerService
            // with its action.
            startService(intent);
        }
        else {
            SoundTouchLogger.logInfo(TAG, event.getPath() + " not handled");
        }
    }

    @Override
    public void onConnectedNodes(List<Node> connectedNodes) {
        super.onConnectedNodes(connectedNodes);
        SoundTouchLogger.logInfo(TAG, "onConnectedNodes()");

        // A connected client can query at once. Otherwise connect is started unless one is already
        // in progress, and onConnected runs updateStatus when it succeeds.
        if (apiClient.isConnected()) {
            updateStatus();
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }

    }
}
