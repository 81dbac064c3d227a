/*
 * Runs WebSocketClient against a Java-WebSocket server on a loopback port whose onMessage turns
 * certain texts into server actions. "close" closes normally with 1000, "drop" and "stall" cut the
 * connection with 1006, "bytes" sends a binary frame, and anything else is echoed back with
 * "echo:". Each client gets an Events listener that turns every callback into a string on a queue,
 * so each test asserts the exact order of connects, messages, disconnects and errors. The tests
 * cover a second client for the same URL closing the first, binary delivery, silence after a
 * client lets go of a failing socket, and reconnecting the same client after a drop or a server
 * close.
 */
package com.galrarel.androidtrade.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rule the screens rest on: one client per URL, text and binary frames, a new socket after a lost one. */
public class WebSocketClientTest {
    private WebSocketServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a port; the real one is known only once the server has
        // bound.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if (message.equals("close")) {
                    conn.close(1000, "bye");
                } else if (message.equals("drop")) {
                    // closeConnection ends the TCP connection without a closing handshake; 1006 is
                    // the code for an abnormal closure.
                    conn.closeConnection(1006, "dropped");
                } else if (message.equals("stall")) {
                    // busy past the client's close frame, then the connection is lost
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    conn.closeConnection(1006, "dropped");
                } else if (message.equals("bytes")) {
                    conn.send(new byte[]{1, 2, 3});
                } else {
                    conn.send("echo:" + message);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        server.start();
        // start() binds on the server's own thread, so getPort() stays 0 for a moment; this loop
        // waits at most 100 × 20 ms = 2 s for the bound port.
        for (int i = 0; i < 100 && server.getPort() == 0; i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 1000 ms for open connections to close before stopping.
        server.stop(1000);
    }

    private static class Events implements WebSocketClient.Listener {
        /**
         * Callbacks arrive on client threads; the blocking queue lets the test thread wait for
         * them in order.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        public void onConnect() {
            queue.add("connect");
        }

        public void onDisconnect(int code, String reason) {
            queue.add("disconnect " + code);
        }

        public void onMessage(String message) {
            queue.add(message);
        }

        public void onMessage(byte[] data) {
            queue.add("bytes " + java.util.Arrays.toString(data));
        }

        public void onError(Exception error) {
            queue.add("error");
        }

        String next() throws InterruptedException {
            // Returns null after 10 s with no event, which the assertEquals calls then report as a
            // mismatch.
            return queue.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void sendsAndReceivesTextAndKeepsOneClientPerUrl() throws Exception {
        URI uri = URI.create("ws://127.0.0.1:" + server.getPort() + "/ORDER");
        Events first = new Events();
        WebSocketClient a = new WebSocketClient(uri, first, null);
        a.connect();
        assertEquals("connect", first.next());
        a.send("{\"COMMAND\":\"DEALORDER\"}");
        assertEquals("echo:{\"COMMAND\":\"DEALORDER\"}", first.next());

        Events other = new Events();
        WebSocketClient b = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort() + "/CHART"), other, null);
        b.connect();
        assertEquals("connect", other.next());

        Events second = new Events();
        // Just constructing a second client for /ORDER is expected to close the first with code
        // 1000, before c even connects, while b on /CHART stays connected.
        WebSocketClient c = new WebSocketClient(uri, second, null);
        assertEquals("disconnect 1000", first.next());
        assertFalse(a.isConnected());
        assertTrue(b.isConnected());
        c.connect();
        assertEquals("connect", second.next());
        c.send("x");
        assertEquals("echo:x", second.next());
        b.disconnect();
        c.disconnect();
    }

    @Test
    public void binaryFramesReachTheListener() throws Exception {
        Events events = new Events();
        WebSocketClient c = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort() + "/PRICE"), events, null);
        c.connect();
        assertEquals("connect", events.next());
        // The server answers this text with the bytes 1, 2, 3, which Events records through
        // Arrays.toString.
        c.send("bytes");
        assertEquals("bytes [1, 2, 3]", events.next());
        c.disconnect();
    }

    @Test
    public void aSocketLetGoThatThenFailsReportsNoError() throws Exception {
        // as the session's keep-alive socket at its service's end, whose error would close the app
        Events events = new Events();
        WebSocketClient c = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort() + "/INIT"), events, null);
        c.connect();
        assertEquals("connect", events.next());
        c.send("stall");
        // Disconnecting while the server sleeps means the connection is lost only after the client
        // has let it go.
        c.disconnect();
        // Polls directly because null is the expected result: no disconnect and no error within 2
        // s, well past the server's 500 ms stall.
        assertEquals(null, events.queue.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void aDroppedOrServerClosedSocketIsNotConnectedAndConnectsAgain() throws Exception {
        Events events = new Events();
        WebSocketClient c = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort() + "/INIT"), events, null);
        c.connect();
        assertEquals("connect", events.next());
        c.send("drop");
        // A dropped connection is expected to report an error rather than a disconnect, and to
        // leave the client not connected.
        assertEquals("error", events.next());
        assertFalse(c.isConnected());
        // The same client object connects again after the drop.
        c.connect();
        assertEquals("connect", events.next());

        c.send("close");
        // A server close with code 1000 reports a disconnect with that code, and the client can
        // then connect again.
        assertEquals("disconnect 1000", events.next());
        assertFalse(c.isConnected());
        c.connect();
        assertEquals("connect", events.next());
        c.send("x");
        assertEquals("echo:x", events.next());
        c.disconnect();
    }
}
