package com.galrarel.androidtrade.websocket;

import http.HttpHeader;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClient {

    private static final String TAG = "WebSocketClient";

    // One active client per URL; a new client for the same URL disconnects the old one
    private static final ConcurrentHashMap<String, WebSocketClient> instances = new ConcurrentHashMap<>();

    private final OkHttpClient client;
    private WebSocket webSocket;

    private String wsUrl;
    private WebSocketClient.Listener listener;

    public interface Listener {
        void onConnect();
        void onDisconnect(int code, String reason);
        void onMessage(String message);
        void onMessage(byte[] data);
        void onError(Exception error);
    }

    private class InternalWebSocketListener extends WebSocketListener{
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            WebSocketClient.this.webSocket = webSocket;

            listener.onConnect();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            listener.onMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            listener.onMessage(bytes.toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // OkHttp reports onClosed only once this side has sent its close frame as well.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            forget(webSocket);
            listener.onDisconnect(code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A socket that disconnect() let go, or that a newer one replaced, is closed on
            // purpose: its failure is no error of this client.
            if (!forget(webSocket)) {
                return;
            }
            // The Throwable is wrapped because Listener.onError only accepts an Exception.
            listener.onError(new Exception(t));
        }
    }

    public WebSocketClient(URI uri, WebSocketClient.Listener listener, List<HttpHeader> headers) {
        this.wsUrl = uri.toString();

        this.listener = listener;
        this.client = new OkHttpClient();

        // Any client already registered for this URL is closed as soon as a new one is built,
        // before the new one connects.
        if (instances.containsKey(wsUrl)){
            WebSocketClient existingClient = instances.get(wsUrl);
            if (existingClient != null){
                existingClient.disconnect();
            }
        }
    }

    // A socket that failed or closed no longer counts as connected, so that connect() opens a new
    // one. A newer socket in the field stays. Tells whether the socket was the one in the field.
    private synchronized boolean forget(WebSocket ended) {
        if (this.webSocket == ended) {
            this.webSocket = null;
            return true;
        }
        return false;
    }

    public synchronized void connect() {
        // A second call is ignored while a socket exists, so one client never opens two sockets.
        if (webSocket == null) {
            Request request = new Request.Builder().url(this.wsUrl).build();
            webSocket = client.newWebSocket(request, new InternalWebSocketListener());

            // A client is registered only once connect() runs. A client that was built but never
            // connected never replaces another.
            instances.put(this.wsUrl, this);
        }
    }

    public void send(String data) {
        // The field is copied to a local so that a disconnect() between the null check and send
        // cannot cause a NullPointerException. With no socket, the data is dropped silently.
        WebSocket webSocket = this.webSocket;
        if (webSocket != null) {
            webSocket.send(data);
        }
    }

    public void send(byte[] data) {
        WebSocket webSocket = this.webSocket;
        if (webSocket != null) {
            webSocket.send(ByteString.of(data));
        }
    }

    public void disconnect() {
        WebSocket webSocket = this.webSocket;
        if (webSocket != null) {
            // 1000 is the WebSocket close code for a normal closure.
            webSocket.close(1000, "Disconnect");
            this.webSocket = null;
        }

        instances.remove(this.wsUrl);
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * This is true right after connect() is called, before onOpen confirms the handshake, and
     * false again once the socket has failed or closed.
     */
    public boolean isConnected(){
        return this.webSocket != null;
    }

}
