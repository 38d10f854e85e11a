package com.tellalin.soundtouch.nuremberg.d;

import static com.tellalin.soundtouch.nuremberg.common.NuremIds.toNuremId;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logDebug;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logInfo;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logVerbose;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchConstants;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchMessage;
import com.neovisionaries.ws.client.PayloadGenerator;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The WebSocketClientController facilitates WebSocket communication with a SoundTouch device.
 * The class is responsible for managing the state of a WebSocket connection and handling pending
 * requests.
 */
public class WebSocketClientController implements Runnable, Handler.Callback {

    // Device identifier sent in each request header.
    private String deviceId;

    // URI of this controller.
    private URI uri;

    // The web socket used by this controller instance.
    private WebSocket webSocket;

    // Thread to manage handler
    private Thread thread;
    /**
     * Assigned on the worker thread in run() and read by send() on callers' threads, hence
     * volatile.
     */
    private volatile Handler handler;

    // The factory responsible for creating the web socket.
    private WebSocketFactory factory;

    // The web socket listener used by this controller instance.
    private WebSocketEventListener listener;

    // Collection containing the pending requests this controller instance has processed.
    private ConcurrentMap<Integer, SoundTouchMessage> pendingRequests;

    // Used to generate the request identifiers.
    private int requestCounter = 1;

    private final String TAG = toNuremId(WebSocketClientController.class.getSimpleName());

    @Override
    public void run() {
        logInfo(TAG, "run()");
        // Gives the worker thread its own Looper, so all queued requests are sent one at a time
        // through handleMessage on that thread.
        Looper.prepare();

        handler = new Handler(this);

        Looper.loop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        sendRequest((SoundTouchMessage) msg.obj);

        return true;
    }

    public boolean isConnected() {
        return webSocket != null ? webSocket.isOpen() : false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHost() {
        return uri.getHost();
    }

    /**
     * Stops heartbeats, the socket, the worker looper and the listener's processor thread.
     * Messages still queued on the handler are dropped, and none of these are restarted, so the
     * instance cannot reconnect.
     */
    public synchronized void disconnect() {
        logInfo(TAG, "disconnect()");

        if (webSocket != null) {
            webSocket.setPingInterval(0);    // Disable heart beats
            webSocket.disconnect();
            webSocket.clearListeners();
        }

        if(handler != null) {
            handler.getLooper().quit();
        }

        webSocket = null;
        handler = null;
        thread = null;

        listener.stopProcessing();
    }

    /**
     * Returns false before the worker thread has created its handler, which happens shortly after
     * construction, and after disconnect. It stops at the first message that fails to queue;
     * earlier ones stay queued.
     */
    public boolean send(SoundTouchMessage... messages) {
        logInfo(TAG, "send()");

        boolean success = false;

        if (handler != null) {
            for (SoundTouchMessage message : messages) {
                Message msg = handler.obtainMessage();
                msg.obj = message;

                success = handler.sendMessage(msg);

                if (!success) {
                    logDebug(TAG, "Failed to queue message");
                    break;
                }
            }
        }

        return success;
    }

    public WebSocketClientController(String host, String deviceId, final WebSocketEventListener listener) throws IOException, URISyntaxException {
        logInfo(TAG, "WebSocketClientController()");

        // A null host or deviceId fails on isEmpty with NullPointerException before this check.
        if (deviceId.isEmpty() || host.isEmpty() || listener == null) {
            throw new IllegalArgumentException("Invalid arguments received");
        }

        String url = String.format("ws://%s:%d", host, SoundTouchConstants.WS_PORT);
        URI baseUri = new URI(url);

        factory = new WebSocketFactory();
        // Connection timeout of 1000 ms.
        WebSocket soc = factory.createSocket(baseUri,1000);

        soc.addProtocol("gabbo");
        soc.addListener(listener);
        // The library calls this for every ping. The listener counts unanswered pings, and a pong
        // resets the count.
        soc.setPingPayloadGenerator(new PayloadGenerator() {
            @Override
            public byte[] generate() {
                listener.incrementHeartbeats();
                return new byte[0];
            }
        });
        // One ping every 8000 ms. With the listener's limit of 3, a timeout is reported about 24 s
        // after the last pong.
        soc.setPingInterval(8000);

        this.webSocket = soc;
        pendingRequests = new ConcurrentHashMap<>();

        setDeviceId(deviceId);
        setUri(baseUri);
        attachListener(listener);

        thread = new Thread(this);
        thread.start();

        // The listener must have its client set before this point, since its connect and error
        // callbacks call the client without a null check.
        webSocket.connectAsynchronously();
    }

    private void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private void setUri(URI uri) {
        this.uri = uri;
    }

    private void attachListener(final WebSocketEventListener listener) {
        this.listener = listener;
        listener.setPendingRequests(pendingRequests);
    }

    /**
     * Increments and returns the latest request identifier.
     * The counter will be reset to 1 if it is ever equal to the maximum value of an integer.
     *
     * @return the latest request identifier
     */
    private final int nextRequestId() {
        // Wraps before MAX_VALUE is returned, so ids stay in 1..MAX_VALUE-1 and never overflow to
        // negative.
        if (requestCounter >= Integer.MAX_VALUE) {
            requestCounter = 1;
        }

        return requestCounter++;
    }

    /**
     * Sends a request message to the device. The request will not be sent if the websocket is
     * disconnected.
     */
    private synchronized void sendRequest(SoundTouchMessage scmMessage) {
        // An id is taken even when the request is dropped below, so the ids the device sees can
        // have gaps.
        int id = nextRequestId();

        if (scmMessage.path == null || scmMessage.path.isEmpty()) {
            logVerbose(TAG, "Request path was empty or null");
            return;
        }

        final boolean hasContent = scmMessage.body != null && !scmMessage.body.isEmpty();

        // Body presence alone decides the method. The body is inserted verbatim, so it must
        // already be well-formed XML.
        String method = hasContent ? "POST" : "GET";
        String request = String.format(Locale.US, "<msg><header deviceID=\"%s\" url=\"%s\" method=\"%s\"><request requestID=\"%d\"><info type=\"%s\"/></request></header>", getDeviceId(), scmMessage.path, method, id, "new");
        if(method.equals("POST"))
            request += String.format("<body>%s</body>", scmMessage.body);
        request += "</msg>";

        boolean sent = false;

        // Stamped even when the socket is closed and nothing is sent.
        scmMessage.sentTime = System.currentTimeMillis();

        if (isConnected()) {
            // Registered before sending so that a fast reply on the processor thread finds its
            // entry. Unsent requests leave no entry.
            pendingRequests.put(id, scmMessage);
            webSocket.sendText(request);
            logInfo(TAG, "Outgoing message: " + request);

            sent = true;
        }

        String fmt = "SCM (via WS) << PATH: %s, ID: %d, SENT: %B";

        String msg = String.format(Locale.US, fmt, scmMessage.path, id, sent);

        if (sent) {
            logInfo(TAG, msg);
        } else {
            logDebug(TAG, msg);
        }
    }
}
