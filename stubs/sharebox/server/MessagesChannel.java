// Stand-in for the app's own server, which no registry serves here: its push channel at <base>ws/messages.
package sharebox.server;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The account's push channel. The app opens it on the same port as the HTTP endpoints, so a front
 * socket takes that port and hands each connection on: WebSocket upgrades to a Java-WebSocket
 * server, everything else to the HTTP server. Signed-in connections hear an ACCOUNT_MODIFICATION
 * event naming the folder whenever its content changes.
 */
class MessagesChannel {

    private static final String PATH = "/ws/messages";

    private final ShareBoxServer server;
    private final int httpPort;
    private final ServerSocket front;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final CountDownLatch started = new CountDownLatch(1);

    private final WebSocketServer channel = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            final ServerHandshakeBuilder answer = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            if ( !request.getResourceDescriptor().split("\\?")[0].equals(PATH) ) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no channel here");
            }
            if ( !server.authorized(request.getFieldValue("Authorization")) ) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong login or password");
            }
            return answer;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // the event names the app asked for (?events=A,B), none meaning all
            final String[] parts = handshake.getResourceDescriptor().split("\\?events=", 2);
            conn.setAttachment(parts.length == 2 ? Arrays.asList(parts[1].split(",")) : null);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    };

    MessagesChannel(ShareBoxServer server, int port, int httpPort) throws IOException {
        this.server = server;
        this.httpPort = httpPort;
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        channel.setReuseAddr(true);
    }

    int getPort() {
        return front.getLocalPort();
    }

    void start() {
        channel.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while ( !front.isClosed() ) {
                    try {
                        final Socket client = front.accept();
                        executor.execute(() -> handOn(client));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    void stop() {
        try {
            front.close();
            channel.stop(1000);
        } catch (IOException | InterruptedException e) {
            // stopping anyway
        }
        executor.shutdownNow();
    }

    /** Tells every listening app that the content of a folder changed. */
    void contentChanged(int folderId) {
        final String frame = "VERSION:1\nTYPE:EVENT\nSUBJECT:ACCOUNT_MODIFICATION\n\n{\"id\":" + folderId + "}";
        for (WebSocket conn : channel.getConnections()) {
            final List<String> events = conn.getAttachment();
            if ( conn.isOpen() && (events == null || events.contains("ACCOUNT_MODIFICATION")) ) {
                conn.send(frame);
            }
        }
    }

    /** Reads the request head, then joins the connection to the WebSocket or the HTTP server. */
    private void handOn(Socket client) {
        try (Socket c = client) {
            final InputStream in = c.getInputStream();
            final byte[] head = new byte[16384];
            int length = 0;
            while ( length < head.length && !new String(head, 0, length, StandardCharsets.ISO_8859_1).contains("\r\n\r\n") ) {
                final int n = in.read(head, length, head.length - length);
                if ( n < 0 ) {
                    return;
                }
                length += n;
            }
            final boolean upgrade = new String(head, 0, length, StandardCharsets.ISO_8859_1).toLowerCase().contains("upgrade: websocket");
            try (Socket target = new Socket("127.0.0.1", upgrade ? channel.getPort() : httpPort)) {
                target.getOutputStream().write(head, 0, length);
                final Future<?> answers = executor.submit(() -> pump(target, c));
                pump(c, target);
                answers.get();
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            // the connection ended
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            final InputStream in = from.getInputStream();
            final OutputStream out = to.getOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ( (n = in.read(buffer)) >= 0 ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }
}
