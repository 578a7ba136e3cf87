// Stand-in for WebSocketClient of the android-websockets library: the app's API over the
// WebSocket client of org.java-websocket:Java-WebSocket, which does the protocol work.
package com.codebutler.android_websockets;

import org.apache.http.NameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient mClient;

    /** extraHeaders: sent with the opening handshake, e.g. "Cookie". */
    public WebSocketClient(URI uri, final Listener listener, List<? extends NameValuePair> extraHeaders) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (extraHeaders != null)
            for (NameValuePair h : extraHeaders)
                headers.put(h.getName(), h.getValue());
        mClient = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /** Connects in the background; the listener hears onConnect or onError. */
    public void connect() {
        mClient.connect();
    }

    public void disconnect() {
        mClient.close();
    }

    /** Sends a text frame (queued; the client's own thread writes it). */
    public void send(String message) {
        mClient.send(message);
    }

    /** Sends a text frame, as send(String). */
    public void send2(String message) {
        mClient.send(message);
    }
}
