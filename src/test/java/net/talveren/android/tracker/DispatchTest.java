/*
 * Robolectric tests of how stored events leave the event store. Events go through the built-in
 * network dispatcher to a stub tracking server, to a local server that answers badly, and through
 * an app-supplied dispatcher that the test steps by hand. Each test starts from
 * TrackerTestSupport.newProcess and then takes the tracker singleton. Dispatch runs on other
 * threads, so the tests wait on store rows and server counts instead of checking at once.
 */
package net.talveren.android.tracker;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GreeServiceTracker tracker;
    private TrackerServer server;
    private HttpServer failingServer;

    /** an app's own dispatcher that holds each batch until the test lets it go */
    static class HeldDispatcher implements Dispatcher {
        /**
         * The queue is unbounded, so dispatchEvents never blocks the tracker that hands over a
         * batch.
         */
        final BlockingQueue<GreeEventLog[]> batches = new LinkedBlockingQueue<GreeEventLog[]>();
        /**
         * The field is volatile so that the test thread sees callbacks set by whichever thread
         * calls init.
         */
        volatile Callbacks callbacks;

        @Override
        public void init(Callbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void dispatchEvents(GreeEventLog[] eventlogs) {
            batches.add(eventlogs);
        }

        @Override
        public void stop() {
        }

        GreeEventLog[] next() throws InterruptedException {
            // poll gives null after ten seconds without a batch, and that null fails the
            // assertion.
            GreeEventLog[] batch = batches.poll(10, TimeUnit.SECONDS);
            assertTrue("no batch", batch != null);
            return batch;
        }

        /**
         * Reports every row of the batch delivered and then the batch finished, the same order
         * NetworkDispatcher uses.
         */
        void deliver(GreeEventLog[] batch) {
            int[] ids = new int[batch.length];
            for (int i = 0; i < batch.length; i++) {
                ids[i] = batch[i].mDbId;
            }
            callbacks.eventlogDispatched(ids);
            callbacks.dispatchFinished();
        }
    }

    @Before
    public void setUp() throws Exception {
        TrackerTestSupport.newProcess();
        tracker = GreeServiceTracker.getInstance();
    }

    @After
    public void tearDown() {
        // Each server is stopped only if its test started it. stop(0) closes the HttpServer
        // without waiting for open exchanges.
        if (server != null) {
            server.stop();
        }
        if (failingServer != null) {
            failingServer.stop(0);
        }
    }

    @Test
    public void eventsReachTheServerAndLeaveTheStore() throws Exception {
        server = new TrackerServer(0);
        TrackerTestSupport.useServer(server.getPort());
        tracker.initialize(app, "key-1");
        tracker.logEvent("level_up", Collections.singletonMap("level", "3")); // in the first batch or the next

        // Two events are expected: the app_start that initialize stores and the logged custom
        // event.
        TrackerTestSupport.idleUntil(TrackerTestSupport.PAST_A_DISPATCH, () -> server.getEvents().size() == 2);
        assertEquals("app_start", server.getEvents().get(0).get("type"));
        assertEquals("custom", server.getEvents().get(1).get("type"));
        // The rows leave only after delivery is reported, which can trail the server's receipt, so
        // the test waits.
        TrackerTestSupport.waitFor(() -> TrackerTestSupport.rows().isEmpty());
    }

    /** answers every track request with this status and a signature that isn't the body's */
    private void failingServer(final int status) throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        failingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failingServer.createContext("/v1.0/track", exchange -> {
            // A well-formed OK body is sent, so any rejection comes from the status or the
            // signature alone.
            byte[] body = "{\"result\":\"OK\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().set("X-GREE-Tracker-Signature", "not the hash");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // The request is counted after the answer is written, so a count of one means the
            // first answer has gone out.
            requests.incrementAndGet();
        });
        failingServer.start();
        TrackerTestSupport.useServer(failingServer.getAddress().getPort());
        tracker.initialize(app, "key-1");
        TrackerTestSupport.waitFor(() -> requests.get() == 1);
    }

    @Test
    public void aServerErrorKeepsTheEvents() throws Exception {
        failingServer(500);
        // the batch is over once the tracker would take another dispatcher
        TrackerTestSupport.waitFor(() -> tracker.setDispatcher(new HeldDispatcher()));
        // The single row left is the app_start that the failed request carried.
        assertEquals(1, TrackerTestSupport.rows().size());
    }

    @Test
    public void anAnswerWhoseSignatureDoesNotMatchKeepsTheEvents() throws Exception {
        // A 200 status with a wrong signature must keep the row just as a 500 status does.
        failingServer(200);
        TrackerTestSupport.waitFor(() -> tracker.setDispatcher(new HeldDispatcher()));
        assertEquals(1, TrackerTestSupport.rows().size());
    }

    /** the tracker started, its app_start sent, and then the app's own dispatcher set */
    private HeldDispatcher startWithHeldDispatcher() throws Exception {
        server = new TrackerServer(0);
        TrackerTestSupport.useServer(server.getPort());
        tracker.initialize(app, "key-1");
        // Flushing the core thread lets initialize's queued work finish before the store is
        // checked.
        TrackerTestSupport.flushCoreThread();
        TrackerTestSupport.waitFor(() -> TrackerTestSupport.rows().isEmpty());
        HeldDispatcher dispatcher = new HeldDispatcher();
        // setDispatcher gives false while a batch is still out, so it is retried until the first
        // send is over.
        TrackerTestSupport.waitFor(() -> tracker.setDispatcher(dispatcher));
        return dispatcher;
    }

    @Test
    public void appsOwnDispatcherGetsForcedSendsAndIsNotReplacedWhileBusy() throws Exception {
        HeldDispatcher dispatcher = startWithHeldDispatcher();

        tracker.forceSend(true);
        GreeEventLog[] batch = dispatcher.next();
        // One row of type app_start is handed on, even though the store was emptied before the
        // swap.
        assertEquals(1, batch.length);
        assertEquals("app_start", batch[0].mType);
        TrackerTestSupport.flushCoreThread(); // the tracker marks itself busy after handing on
        // The held batch is undelivered, so the tracker refuses to replace its dispatcher.
        assertFalse(tracker.setDispatcher(new HeldDispatcher()));

        dispatcher.deliver(batch);
        TrackerTestSupport.flushCoreThread();
        // After deliver, the tracker deletes the reported row and is free again.
        assertTrue(TrackerTestSupport.rows().isEmpty());
        assertTrue(tracker.setDispatcher(new HeldDispatcher()));
    }

    @Test
    public void aBatchHoldsAtMostFiftyOldestFirst() throws Exception {
        HeldDispatcher dispatcher = startWithHeldDispatcher();
        tracker.logEvent("first", null);
        // The single event goes out at once as its own batch, which stays held.
        GreeEventLog[] first = dispatcher.next();
        for (int i = 0; i < 55; i++) {
            tracker.logEvent("e" + i, null);
        }
        TrackerTestSupport.flushCoreThread();
        assertTrue(dispatcher.batches.isEmpty()); // nothing goes while a batch is out
        dispatcher.deliver(first);

        // 55 rows are stored by now. The batch takes the oldest 50, e0 to e49, and leaves e50 to
        // e54 in the store.
        tracker.forceSend(false);
        GreeEventLog[] batch = dispatcher.next();
        assertEquals(50, batch.length);
        // Custom events keep their name under "name" in the stored parameters.
        assertEquals("e0", batch[0].mOption.getString("name"));
        assertEquals("e49", batch[49].mOption.getString("name"));
    }
}
