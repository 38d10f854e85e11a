/*
 * Sends one-shot playback commands to reachable nodes over the Wearable message API; the message
 * path names the command, and volume or preset carry their number as text bytes. Each call starts
 * its own SendControls thread, and all threads share one static GoogleApiClient. Under the class
 * lock a thread builds the client if needed, connects it with a blocking call and counts itself in
 * sending. It then asks asynchronously for nodes with the capability, and the result callback
 * messages each node and decrements the count, disconnecting when it reaches zero.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalin.soundtouch.nuremberg.common.CLogging;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class DeviceControls {
    private static final String CONNECTION_STATUS_CAPABILITY_NAME = "soundtouch_app_connection_capability";
    private static final String TAG = DeviceControls.class.getSimpleName();
    /**
     * Built from the application context, so no activity is held; it is reused and reconnected
     * across sends.
     */
    private static GoogleApiClient client;
    // controls sent on the client and not yet answered; the last one to finish disconnects it
    private static int sending;
    private DeviceControls(){}

    public static void play(Context context){
        new SendControls(context, "/play").start();
    }

    public static void pause(Context context){
        new SendControls(context, "/pause").start();
    }

    public static void power(Context context) {
        new SendControls(context, "/power").start();
    }

    public static void next(Context context){
        new SendControls(context, "/next").start();
    }

    public static void prev(Context context){
        new SendControls(context, "/prev").start();
    }

    public static void volume(Context context, int volume){
        // The payload is the decimal text of the number, e.g. volume 35 becomes the bytes of "35".
        new SendControls(context, "/volume", String.valueOf(volume).getBytes()).start();
    }

    public static void preset(Context context, int preset){
        new SendControls(context, "/preset", String.valueOf(preset).getBytes()).start();
    }

    public static void visible(Context context){
        new SendControls(context, "/visible").start();
    }

    public static void hidden(Context context){
        new SendControls(context, "/hidden").start();
    }

    private static class SendControls extends Thread {
        private String path;
        private byte[] data;
        private Context context;

        private SendControls(){}

        public SendControls(Context context, String path){
            // Commands without an argument send an empty payload rather than null.
            this(context, path, new byte[0]);
        }

        public SendControls(Context context, String path, byte[] data){
            this.context = context;
            this.path = path;
            this.data = data;
        }

        @Override
        public void run() {
            // Locking on the class serializes client creation, connection and counter updates
            // across concurrent send threads.
            synchronized (DeviceControls.class) {
                if(client == null) {
                    client = new GoogleApiClient.Builder(context.getApplicationContext())
                            .addApi(Wearable.API)
                            .build();
                }

                if(!client.isConnected()) {
                    long sTime = System.currentTimeMillis();
                    // On a failed connect the thread returns before incrementing sending, so no
                    // decrement is owed for it.
                    if(!client.blockingConnect().isSuccess()) {
                        CLogging.e(TAG, "Could not connect to wearable API, " + path + " not sent");
                        return;
                    }
                    CLogging.v(TAG, "Wearable API connected " + (System.currentTimeMillis()-sTime) + "ms");
                }
                // Counted only after a successful connect; the matching decrement happens in
                // notifyNodes.
                sending++;
            }

            // Runs outside the lock; the lookup returns at once and its result arrives in the
            // callback.
            getCapableNodes(client);
        }

        public void notifyNodes(Collection<String> nodes) {
            synchronized (DeviceControls.class) {
                for(String node : nodes) {
                    CLogging.v(TAG, "send " + path + " to node " + node);
                    Wearable.MessageApi.sendMessage(client, node, path, data);
                }
                // Pre-decrement: with two sends in flight, the first to finish leaves 1 and keeps
                // the client, the second leaves 0 and disconnects.
                if(--sending == 0) {
                    client.disconnect();
                }
            }
        }

        private void getCapableNodes(GoogleApiClient client) {
            final List<String> results = new ArrayList<>();

            Wearable.CapabilityApi.getCapability(
                    client, CONNECTION_STATUS_CAPABILITY_NAME,
                    CapabilityApi.FILTER_REACHABLE).setResultCallback(
                    new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                        @Override
                        public void onResult(@NonNull CapabilityApi.GetCapabilityResult result) {
                            // Both branches call notifyNodes, so either outcome releases this
                            // send's count.
                            if(result.getStatus().isSuccess()){
                                Set<Node> nodes = result.getCapability().getNodes();
                                CLogging.d(TAG, "Found NODES: " + nodes.size());
                                for(Node node : nodes) {
                                    results.add(node.getId());
                                }
                                notifyNodes(results);
                            } else {
                                CLogging.d(TAG, "FAILED to get capabilities.  Status: " + result.getStatus().getStatusMessage());
                                notifyNodes(results); // no node: only lets the client go
                            }
                        }
                    });
        }
    }
}
