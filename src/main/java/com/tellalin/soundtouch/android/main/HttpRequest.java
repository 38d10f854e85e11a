/*
 * Listens on one web socket that the page opened, identified by uid. Each text message is wrapped
 * as a socketReceive message carrying uID and receiveStr with a null id, and handed to the session
 * helper's sendToJs. Both a disconnect and an error report the uid through socketDisconnected, so
 * the page hears of a lost socket either way.
 */
package com.tellalin.soundtouch.android.main;

import com.codebutler.android_websockets.WebSocketClient;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener of a web socket that the page opened to a speaker: forwards what the speaker
 * sends to the page and reports the closed socket.
 */
public class HttpRequest implements WebSocketClient.Listener {
    private static final String TAG = "GBO-SOCK";

    /**
     * This key travels back in every forwarded message and in the disconnect report. protocol and
     * address appear only in log lines.
     */
    private final String uid;
    private final String protocol;
    private final String address;

    public HttpRequest(String uid, String protocol, String address) {
        this.uid = uid;
        this.protocol = protocol;
        this.address = address;
    }

    @Override
    public void onConnect() {
        SoundTouchLogger.logInfo(TAG, "Connected " + uid + " to " + address + " (" + protocol + ")");
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject params = new JSONObject();
            params.put("uID", uid);
            params.put("receiveStr", message);

            JSONObject jsObj = new JSONObject();
            jsObj.put("method", "socketReceive");
            jsObj.put("params", params);
            // The id is an explicit JSON null rather than absent, so the key is present in what
            // the page receives.
            jsObj.put("id", JSONObject.NULL);

            AppContainer.getInstance().getSessionHelper().sendToJs(jsObj);
        } catch (JSONException e) {
            SoundTouchLogger.logDebugException(TAG, "Problem in creating socketReceive JSON object!", e);
        }
    }

    @Override
    public void onDisconnect(int code, String reason) {
        SoundTouchLogger.logInfo(TAG, "Disconnected " + uid + ": " + code + " " + reason);
        AppContainer.getInstance().getSessionHelper().socketDisconnected(uid);
    }

    @Override
    public void onError(Exception error) {
        SoundTouchLogger.logDebugException(TAG, "Socket error " + uid, error);
        // An error is reported to the page in the same way as a close.
        AppContainer.getInstance().getSessionHelper().socketDisconnected(uid);
    }
}
