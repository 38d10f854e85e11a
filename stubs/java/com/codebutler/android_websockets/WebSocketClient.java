/*
 * Stand-in for com.codebutler.android_websockets.WebSocketClient (android-websockets,
 * not served by a package registry). It hands the work on to nv-websocket-client.
 * Only the members that the app calls are here.
 */
package com.codebutler.android_websockets;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    private final URI uri;
    private final Listener listener;
    private final List<BasicNameValuePair> extraHeaders;
    private WebSocket socket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    /** This stand-in never blocks the creation of a client. */
    public static boolean isCreationBlocked() {
        return false;
    }

    /** Opens the connection in the background; the listener hears the outcome. */
    public synchronized void connect() {
        if (socket != null && socket.isOpen()) {
            return;
        }
        try {
            socket = new WebSocketFactory().setConnectionTimeout(5000).createSocket(uri);
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                socket.addHeader(header.getName(), header.getValue());
            }
        }
        socket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                listener.onConnect();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) {
                WebSocketFrame frame = closedByServer ? serverCloseFrame : clientCloseFrame;
                listener.onDisconnect(frame == null ? WebSocketCloseCode.ABNORMAL : frame.getCloseCode(),
                        frame == null ? null : frame.getCloseReason());
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) {
                listener.onError(exception);
            }
        });
        socket.connectAsynchronously();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    public synchronized void send(String message) {
        if (socket != null) {
            socket.sendText(message);
        }
    }
}
