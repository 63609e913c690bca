package com.ixlalor.mobile.android.sharebox.operation;

import static com.ixlalor.mobile.android.sharebox.TestServer.app;
import static org.junit.Assert.assertEquals;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.TestServer;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.GetConfigOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class OperationServiceTest {

    @Rule
    public TestServer server = new TestServer();

    private final OperationService operationService = app().getOperationService();

    /** Records how an operation ended, in order. */
    private final List<String> events = new ArrayList<>();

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

    private List<String> run(final Operation operation) {
        operationService.executeRestOperation(operation, listener);
        TestServer.await(() -> events.contains("terminated"));
        return events;
    }

    @Test
    public void serverRefusalsAreReportedAsFailuresWithTheirErrorCode() {
        assertEquals(List.of("failed BAD_CREDENTIALS", "terminated"), run(new GetConfigOperation()));

        events.clear();
        server.signIn();
        // The error code of the answer's body wins over its status (404).
        assertEquals(List.of("failed UNKNOWN", "terminated"), run(new ReqJsonHttpOperation("no/such/endpoint") {
            @Override
            protected Object onSuccessResponse(HttpRequest httpRequest) {
                return null;
            }
        }));
    }

    @Test
    public void anOperationCanceledWhileRunningIsReportedCanceled() {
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
        operationService.cancelOperation(null);
        release.countDown();

        TestServer.await(() -> events.contains("terminated"));
        assertEquals(List.of("canceled", "terminated"), events);
    }
}
