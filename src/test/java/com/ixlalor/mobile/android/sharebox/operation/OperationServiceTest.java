/*
 * Tests OperationService and AdvHttpRequester, against TestServer or a bare socket server. It
 * covers how server refusals map to error codes, which timed-out requests are sent again, that an
 * aborted download writes nothing, and that cancelling a running operation is reported as
 * canceled. Asynchronous runs report to one shared listener that appends a word per callback to
 * events. run waits until "terminated" appears, so the list holds the whole ordered outcome.
 * events is not reset between runs, so a test that runs twice clears it itself.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetConfigOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class OperationServiceTest {

    @Rule
    public TestServer server = new TestServer();

    private final OperationService operationService = app().getOperationService();

    /** Records how an operation ended, in order. */
    private final List<String> events = new ArrayList<>();

    /**
     * Only these four callbacks are recorded; a failure is recorded with its error code's name so
     * assertions compare plain strings.
     */
    private final BaseOperationResultListener<Object> listener = new BaseOperationResultListener<Object>() {
        @Override
        public void operationFinished(Operation operation, Object result) {
            events.add("finished");
        }

        @Override
        public void operationFailedDetailed(Operation operation, OperationException exception, ErrorCodeUtils.ErrorCode errorCode) {
            events.add("failed " + errorCode);
        }

        @Override
        public void operationCanceled(Operation operation) {
            events.add("canceled");
        }

        @Override
        public void operationTerminated(Operation operation) {
            events.add("terminated");
        }
    };

    /**
     * Returns the shared events list itself, filled in callback order.
     */
    private List<String> run(final Operation operation) {
        operationService.executeRestOperation(operation, listener);
        TestServer.await(() -> events.contains("terminated"));
        return events;
    }

    @Test
    public void serverRefusalsAreReportedAsFailuresWithTheirErrorCode() {
        // Before signing in, GetConfigOperation fails with BAD_CREDENTIALS, and termination is
        // reported after the failure.
        assertEquals(List.of("failed BAD_CREDENTIALS", "terminated"), run(new GetConfigOperation()));

        events.clear();
        // Signing in makes the next request fail on the endpoint rather than on credentials.
        server.signIn();
        // The error code of the answer's body wins over its status (404).
        assertEquals(List.of("failed UNKNOWN", "terminated"), run(new ReqJsonHttpOperation("no/such/endpoint") {
            @Override
            protected Object onSuccessResponse(HttpRequest httpRequest) {
                return null;
            }
        }));
    }

    /** A GET whose answer times out is sent once more; a POST is not, and fails. */
    @Test
    public void aTimedOutGetIsSentAgainAndATimedOutPostFails() throws Exception {
        final AdvHttpRequester requester = app().getAdvHttpRequester();
        // Copy-on-write because the accept thread appends while the test thread reads the size and
        // later closes each socket.
        final List<Socket> connections = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port; binding to loopback keeps the server local.
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // only the second connection is answered
            new Thread(() -> {
                try {
                    while (true) {
                        final Socket connection = socket.accept();
                        connections.add(connection);
                        // The first connection is accepted but never answered, so the client's 300
                        // ms read times out; the second gets an empty 200 and is closed; the third
                        // (the POST) is never answered either.
                        if (connections.size() == 2) {
                            connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                            connection.close();
                        }
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            app().getConfiguration().setServerUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/");

            // The GET's first attempt times out on connection 1; checkAndRepeat sends it again on
            // connection 2, which answers 200.
            assertEquals(200, requester.checkAndRepeat(() -> requester.get("a").readTimeout(300)).code());
            assertEquals(2, connections.size());
            try {
                // The POST meets unanswered connection 3 and is not repeated; the timeout comes
                // out wrapped in an AdvHttpException.
                requester.checkAndRepeat(() -> requester.post("b").readTimeout(300));
                fail("a timed-out POST passed");
            } catch (AdvHttpException e) {
                assertTrue(e.getCause() instanceof SocketTimeoutException);
            }
            // Exactly three connections in total shows the POST was sent only once.
            assertEquals(3, connections.size());
        } finally {
            // Closes the client sockets the accept thread kept open, including the two never
            // answered.
            for (final Socket connection : connections) {
                connection.close();
            }
        }
    }

    /** A download aborted before the server answers writes no file. */
    @Test
    public void aDownloadAbortedBeforeTheAnswerWritesNothing() throws Exception {
        server.signIn();
        final File file = new File(server.folder, "a.txt");
        Files.write(file.toPath(), "abc".getBytes());
        final File destination = new File(server.folder, "copy.txt");
        final Operation download = operationService.newDownloadOperation(server.server.itemOf(file.getCanonicalFile()), destination);
        // Aborted before it is executed: the synchronous run returns null and the destination file
        // is never created.
        download.abort();
        assertNull(operationService.executeRestOperationSync(download));
        assertFalse(destination.exists());
    }

    @Test
    public void anOperationCanceledWhileRunningIsReportedCanceled() {
        // running tells the test that execute has started; release holds execute until after the
        // cancel, so the cancel meets a running operation.
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Operation operation = new AbstractHttpOperation("none") {
            @Override
            public Object execute() throws Exception {
                running.countDown();
                release.await();
                return "done";
            }
        };
        operationService.executeRestOperation(operation, listener);
        TestServer.await(() -> running.getCount() == 0);
        operationService.cancelOperation(operation);
        // Cancelling null is expected not to throw or disturb the running operation.
        operationService.cancelOperation(null);
        // Releasing lets execute return "done", yet the listener is expected to report canceled
        // rather than finished.
        release.countDown();

        TestServer.await(() -> events.contains("terminated"));
        assertEquals(List.of("canceled", "terminated"), events);
    }
}
