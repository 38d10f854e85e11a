/*
 * Receives WebSocket events for a device connection, matches XML replies to the requests waiting
 * for them, and tracks unanswered pings. Text messages are only queued by the socket callback. A
 * worker thread started in the constructor parses each one and hands a SoundTouchMessage to the
 * ClientCallback: either the pending request whose requestID it carries, or a new message for
 * pushed updates. The pending-request map is shared with the sending controller.
 * setPendingRequests and setClient must be called before traffic arrives, because connection,
 * error and heartbeat events call the client without a null check.
 */
package com.tellalin.soundtouch.nuremberg.d;

import static com.tellalin.soundtouch.nuremberg.common.NuremIds.toNuremId;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logDebugException;
import static com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger.logInfo;

import com.tellalin.soundtouch.nuremberg.common.SoundTouchMessage;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The websocket listener
 */
public class WebSocketEventListener extends WebSocketAdapter {

    /**
     * Counts pings sent since the last pong; read and written only inside the synchronized
     * methods.
     */
    private int heartbeatCount;

    /**
     * Keyed by the requestID written into each outgoing request; the worker removes an entry when
     * its reply comes in.
     */
    private ConcurrentMap<Integer, SoundTouchMessage> pendingRequests;

    private ClientCallback client;

    /**
     * Unbounded, so onTextMessage never blocks the socket's callback thread.
     */
    public BlockingQueue<String> messageQueue;
    private Thread processorThread;

    public WebSocketEventListener() {
        super();

        resetHeartbeats();

        messageQueue = new LinkedBlockingQueue<>();
        // The worker starts at construction, before any client or pending map is set, and waits in
        // take() until text arrives.
        processorThread = new Thread(new TextMessageProcessor());
        processorThread.start();
    }

    /**
     * Resets the heartbeat state. Generally called when we receive some activity.
     */
    private synchronized void resetHeartbeats() {
        heartbeatCount = 0;
    }

    /**
     * Increments the heart beat state and checks to see if it passes a certain limit. If so, the
     * WebSocket client is notified that it has timed out and performs appropriate actions.
     */
    public synchronized void incrementHeartbeats() {
        logInfo(TAG, String.format(Locale.US, "incrementAndTestHeartbeats() heartbeat count: %d", heartbeatCount));

        // The count starts at 0, so the third ping without a pong in between reaches 3 and reports
        // a timeout. Every further ping keeps reporting it until a pong resets the count. The
        // logged value is the count before this increment.
        if (++heartbeatCount >= 3) {
            client.onHeartbeatTimeout();
        }
    }

    public void setPendingRequests(ConcurrentMap<Integer, SoundTouchMessage> pendingRequests) {
        this.pendingRequests = pendingRequests;
    }

    public void setClient(ClientCallback client) {
        this.client = client;
    }

    /**
     * Interrupting stops the worker: take() throws InterruptedException and run() returns, and if
     * the worker is mid-parse its still-set interrupt flag makes the next take() throw. Queued
     * text not yet parsed is dropped, and text queued afterwards is never parsed.
     */
    public void stopProcessing() {
        if(processorThread != null) {
            messageQueue.clear();
            processorThread.interrupt();
        }
    }

    @Override
    public void onMessageDecompressionError(WebSocket webSocket, WebSocketException cause, byte[] compressed) {
        logInfo(TAG, "onMessageDecompressionError()");
    }

    @Override
    public void onSendingHandshake(WebSocket webSocket, String headers, List<String[]> names) {
        logInfo(TAG, "onSendingHandshake()");
    }

    @Override
    public void onTextMessage(WebSocket webSocket, String text) {
        logInfo(TAG, "onTextMessage()");

        messageQueue.add(text);
    }

    @Override
    public void onFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onFrame()");
    }

    @Override
    public void onPongFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onPongFrame()");

        // Any pong shows the link is alive, so the missed-ping count starts over.
        resetHeartbeats();
    }

    @Override
    public void onConnected(WebSocket webSocket, Map<String, List<String>> headers) {
        logInfo(TAG, "onConnected()");

        client.onConnected();
    }

    @Override
    public void onStateChanged(WebSocket webSocket, WebSocketState newState) {
        String logMsg = "onStateChanged()";

        String msg = "%s  new state: %s  IP Address: %s  URI: %s";

        Socket socket = webSocket.getSocket();
        // The socket can be null or not yet connected during early state changes; the address then
        // logs as null.
        String ipAddress = socket != null && socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() : null;

        String uri = webSocket.getURI().toASCIIString();

        msg = String.format(msg, logMsg, newState, ipAddress, uri);

        logInfo(TAG, msg);
    }

    @Override
    public void onTextFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onTextFrame()");
    }

    @Override
    public void onFrameSent(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onFrameSent()");
    }

    @Override
    public void onSendError(WebSocket webSocket, WebSocketException cause, WebSocketFrame frame) {
        logInfo(TAG, "onSendError()");
    }

    @Override
    public void onFrameError(WebSocket webSocket, WebSocketException cause, WebSocketFrame frame) {
        logInfo(TAG, "onFrameError()");
    }

    @Override
    public void onPingFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onPingFrame()");
    }

    @Override
    public void onBinaryFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onBinaryFrame()");
    }

    @Override
    public void onDisconnected(WebSocket webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        logInfo(TAG, "onDisconnected()");
    }

    @Override
    public void onSendingFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onSendingFrame()");
    }

    @Override
    public void onFrameUnsent(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onFrameUnsent()");
    }

    @Override
    public void onConnectError(WebSocket webSocket, WebSocketException cause) {
        String msg = "onConnectError()";

        msg += "  cause: " + cause.getMessage();

        logInfo(TAG, msg);

        // Connection failures and general errors both end in onConnectionError, leaving recovery
        // to the client.
        this.client.onConnectionError();
    }

    @Override
    public void onUnexpectedError(WebSocket webSocket, WebSocketException cause) {
        logInfo(TAG, "onUnexpectedError()");
    }

    @Override
    public void onContinuationFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onContinuationFrame()");
    }

    @Override
    public void onBinaryMessage(WebSocket webSocket, byte[] binary) {
        logInfo(TAG, "onBinaryMessage()");
    }

    @Override
    public void handleCallbackError(WebSocket webSocket, Throwable cause) {
        logInfo(TAG, "handleCallbackError()");
    }

    @Override
    public void onTextMessageError(WebSocket webSocket, WebSocketException cause, byte[] compressed) {
        logInfo(TAG, "onTextMessageError()");
    }

    @Override
    public void onCloseFrame(WebSocket webSocket, WebSocketFrame frame) {
        logInfo(TAG, "onCloseFrame()");
    }

    @Override
    public void onError(WebSocket webSocket, WebSocketException cause) {
        logDebugException(TAG, "onError()", cause);

        client.onConnectionError();
    }

    @Override
    public void onMessageError(WebSocket webSocket, WebSocketException cause, List<WebSocketFrame> frames) {
        logInfo(TAG, "onMessageError()");
    }

    /**
     * onResponse is called on the worker thread; onHeartbeatTimeout is called from whichever
     * thread calls incrementHeartbeats.
     */
    public interface ClientCallback {
        void onConnected();
        void onConnectionError();
        void onHeartbeatTimeout();
        void onResponse(SoundTouchMessage scmMessage);
    }

    public class TextMessageProcessor implements Runnable {
        /**
         * Shadows the outer TAG, so lines logged from the worker carry the processor's own tag.
         */
        private final String TAG = toNuremId(TextMessageProcessor.class.getSimpleName());

        public TextMessageProcessor() {
            logInfo(TAG, "TextMessageProcessor STARTED");
        }

        @Override
        public void run() {
            while(true) {
                try {
                    String text = messageQueue.take();

                    // A new factory and builder are made for each message, so no parser state is
                    // shared between messages.
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Reject DTDs so that external entities are never resolved
                    try {
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // Feature not supported by this parser
                    }
                    // Entity references stay as nodes instead of being replaced with their text.
                    factory.setExpandEntityReferences(false);
                    DocumentBuilder builder = null;

                    try {
                        builder = factory.newDocumentBuilder();

                        Document document = builder.parse(new InputSource(new StringReader(text)));

                        SoundTouchMessage scmMessage = null;

                        //response
                        if(document.getElementsByTagName("msg").getLength() > 0) {
                            // Replies carry header, request and body elements; only the first of
                            // each is used.
                            Element header = (Element) document.getElementsByTagName("header").item(0);
                            Element bodyElement = (Element)document.getElementsByTagName("body").item(0);

                            // The response is the first element inside body, the root of the reply
                            // data. A reply without a body throws a NullPointerException here,
                            // which the RuntimeException catch logs, and the request stays in the
                            // pending map.
                            Element body = (Element) bodyElement.getElementsByTagName("*").item(0);

                            Element request = (Element) document.getElementsByTagName("request").item(0);

                            // A missing or non-numeric requestID throws NumberFormatException,
                            // which is caught below.
                            Integer id = Integer.parseInt(request.getAttribute("requestID"));

                            // remove means each request is answered at most once; a second reply
                            // with the same id finds nothing and is logged as null.
                            scmMessage = pendingRequests.remove(id);
                            if (scmMessage != null) {
                                scmMessage.setResponse(body);
                                scmMessage.receivedTime = System.currentTimeMillis();
                            }

                        } else if(document.getElementsByTagName("updates").getLength() > 0) {
                            // Pushed updates match no request, so a fresh message with path
                            // updates carries the updates element, and its timestamps stay 0.
                            scmMessage = new SoundTouchMessage("updates");
                            scmMessage.setResponse((Element)document.getElementsByTagName("updates").item(0));
                        }

                        if(scmMessage != null) {
                            logInfo(TAG, "SCM (via WS >> " + text);

                            // Round-trip time is printed only when positive, so updates get no
                            // suffix. Example: sent at 1000 and received at 1180 prints " 180ms".
                            logInfo(TAG, "SCM (via WS) >> " + scmMessage.path + (scmMessage.getRoundTripTime() > 0 ? String.format(Locale.US, " %dms", scmMessage.getRoundTripTime()) : ""));

                            // Without a client, a parsed reply is dropped after its pending entry
                            // has been removed.
                            if (client != null) {
                                client.onResponse(scmMessage);
                            }
                        } else {
                            logInfo(TAG, "SCM (via WS) >> Response is NULL");
                        }

                    } catch (ParserConfigurationException e) {
                        logDebugException(TAG, "Exception", e);
                    } catch (IOException | SAXException | RuntimeException e) {
                        logDebugException(TAG, "Exception", e);
                    }
                } catch (InterruptedException e) {
                    // Only an interrupt, as from stopProcessing, ends the loop.
                    logDebugException(TAG, "Exception", e);
                    return;
                }
            }
        }
    }

    private final String TAG = toNuremId(WebSocketEventListener.class.getSimpleName());
}
