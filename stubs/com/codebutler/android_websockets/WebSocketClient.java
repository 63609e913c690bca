// Stand-in for the codebutler android-websockets client, which no registry serves here: hands on to Java-WebSocket.
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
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

    private final org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
        final Map<String, String> headers = new HashMap<>();
        if ( extraHeaders != null ) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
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
                final byte[] data = new byte[bytes.remaining()];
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

    /**
     * A second call throws, since a Java-WebSocket client connects only once, whereas the
     * codebutler client starts a new connection thread.
     */
    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.close();
    }

    public void send(String message) {
        client.send(message);
    }

    public boolean isConnected() {
        return client.isOpen();
    }
}
