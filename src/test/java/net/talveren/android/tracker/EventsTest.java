/*
 * Drives the tracker's public calls (sessions, custom events, payments, login, profile and ad
 * events) and checks the rows each call leaves in the local event store. setUp builds a fresh
 * tracker and points it at a port where nothing listens, so no event is sent away. Each test reads
 * its rows through events(), which first drains the tracker thread so the queued writes are
 * visible and then drops the app_start row that initialize stores first. Rows are "type json"
 * strings, and param() parses the JSON half. Several calls return false yet still store a row, and
 * the tests pin that down.
 */
package net.talveren.android.tracker;

import android.app.Activity;
import android.app.Application;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The events each call stores. The server is a port that nothing listens on, so every event
 * stays in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * The Robolectric application; the tracker's preferences and its database both belong to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GreeServiceTracker tracker;

    @Before
    public void setUp() throws Exception {
        // Clears the tracker and core statics before any settings are applied, so each test starts
        // from an empty state.
        TrackerTestSupport.newProcess();
        int closedPort;
        // Binding port 0 lets the OS pick a free port. Closing the socket at once leaves that port
        // with no listener, so dispatches fail and events stay stored.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Runs before initialize so the tracker picks up the develop-mode host and port.
        TrackerTestSupport.useServer(closedPort);
        tracker = GreeServiceTracker.getInstance();
        // Queues app_start on the tracker thread; a test sees it only after a flush.
        tracker.initialize(app, "key-1");
    }

    /** the rows after app_start, once the calls so far have run: "type", then the params */
    private List<String> events() throws Exception {
        // Without this flush, the writes queued on the tracker thread might not have reached the
        // database yet.
        TrackerTestSupport.flushCoreThread();
        List<String> rows = TrackerTestSupport.rows();
        // Guards the subList below, since dropping index 0 would otherwise hide a real event. The
        // row doubles as the failure message.
        assertTrue(rows.get(0), rows.get(0).startsWith("app_start"));
        return rows.subList(1, rows.size());
    }

    private static JSONObject param(String row) throws Exception {
        // Type and JSON are joined by the first space, so everything after it is the parameter
        // object. For example, a login row yields {"user_id":"u-1"}.
        return new JSONObject(row.substring(row.indexOf(' ') + 1));
    }

    @Test
    public void sessionStoresStartStopAndItsTimes() throws Exception {
        // setup() takes the activity through create, start and resume, so the session has a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.startSession(activity);
        TrackerTestSupport.flushCoreThread(); // stopSession reads whether the start has run
        tracker.stopSession();

        // One start and stop give three rows: session_start, session_stop and a session summary
        // carrying both times.
        List<String> events = events();
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("session_start "));
        // The first start in a fresh process is tagged "enough interval".
        assertEquals("enough interval", param(events.get(0)).getString("info"));
        assertTrue(events.get(1), events.get(1).startsWith("session_stop "));
        assertTrue(events.get(2), events.get(2).startsWith("session "));
        JSONObject session = param(events.get(2));
        assertTrue(session.getLong("start_time") > 0);
        assertTrue(session.getLong("end_time") >= session.getLong("start_time"));
        // "where" is the package name and the activity's local class name, joined by a dot.
        assertEquals(app.getPackageName() + "." + activity.getLocalClassName(), session.getString("where"));
    }

    @Test
    public void restartWithinTheMinimumIntervalContinuesThePreviousSession() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.startSession(activity);
        TrackerTestSupport.flushCoreThread();
        tracker.stopSession();
        // Index 2 is the first session summary; its start time is what the continued session has
        // to keep.
        long firstStart = param(events().get(2)).getLong("start_time");
        // A little over a second passes so the later end_time can come out strictly greater than
        // firstStart, while the restart still counts as within the minimum interval.
        Thread.sleep(1100);

        tracker.startSession(activity);
        TrackerTestSupport.flushCoreThread();
        tracker.stopSession();

        // Five rows are expected: start, stop, start, stop and a single session row, since the
        // continued session replaces the first summary.
        List<String> events = events();
        assertEquals(5, events.size()); // the first session row is replaced by the continued one
        // Index 2 is the second session_start, tagged "short interval".
        assertEquals("short interval", param(events.get(2)).getString("info"));
        assertTrue(events.get(4), events.get(4).startsWith("session "));
        JSONObject session = param(events.get(4));
        // The continued session keeps the first start time and only moves end_time.
        assertEquals(firstStart, session.getLong("start_time"));
        assertTrue(session.getLong("end_time") > firstStart);
    }

    @Test
    public void logEventStoresNameAndParamsAndAnEmptyNameAsFalse() throws Exception {
        // A named event returns true, and its map is nested under "params" in the stored JSON.
        assertTrue(tracker.logEvent("level_up", Collections.singletonMap("level", "3")));
        // An empty name returns false, but a row with name "" is still stored, which is why two
        // rows are expected.
        assertFalse(tracker.logEvent("", null));

        List<String> events = events();
        assertEquals(2, events.size());
        assertEquals("level_up", param(events.get(0)).getString("name"));
        assertEquals("3", param(events.get(0)).getJSONObject("params").getString("level"));
        assertEquals("", param(events.get(1)).getString("name"));
    }

    @Test
    public void logPaymentFromTheStoresStrings() throws Exception {
        // The first argument is the purchase JSON and the second the product details. They map to
        // product_id, transaction_id, status, product_title, price and price_locale.
        assertTrue(tracker.logPayment("{\"productId\":\"gem\",\"orderId\":\"o-1\",\"purchaseState\":0}",
                "{\"title\":\"Gems\",\"price\":\"\u00A5120\"}"));
        // no orderId: nothing is stored
        assertFalse(tracker.logPayment("{\"productId\":\"gem\",\"purchaseState\":0}", null));

        List<String> events = events();
        // Only the first payment made a row, because the refused call stored nothing.
        assertEquals(1, events.size());
        JSONObject payment = param(events.get(0));
        assertEquals("gem", payment.getString("product_id"));
        assertEquals("o-1", payment.getString("transaction_id"));
        assertEquals(0, payment.getInt("status"));
        assertEquals("Gems", payment.getString("product_title"));
        // The currency sign in the price string is split from the number 120 and reported as the
        // locale JPY.
        assertEquals(120.0, payment.getDouble("price"), 0);
        assertEquals("JPY", payment.getString("price_locale"));
    }

    @Test
    public void logPaymentReadsACommaBeforeTheLastDigitsAsTheDecimalMark() throws Exception {
        // A comma before the last two digits is read as the decimal mark, so "1,50" gives 1.5. The
        // call has no purchase JSON and still returns true.
        assertTrue(tracker.logPayment(null, "{\"title\":\"Gems\",\"price\":\"1,50 \u20AC\"}"));
        // Here the comma groups thousands and the dot is the decimal mark, so "1,299.00" gives
        // 1299.0.
        assertTrue(tracker.logPayment(null, "{\"title\":\"Gems\",\"price\":\"$1,299.00\"}"));

        List<String> events = events();
        assertEquals(1.5, param(events.get(0)).getDouble("price"), 0);
        assertEquals(1299.0, param(events.get(1)).getDouble("price"), 0);
    }

    @Test
    public void aNewProcessCountsTheStoredEventsBeforeItDeletesOne() throws Exception {
        // Drains the tracker thread so app_start is in the database before a second store opens
        // it.
        events(); // app_start is stored
        PersistEventStore store = new PersistEventStore(app); // the next process's store
        // Deletes the oldest row by its database id, which comes from a one-row retrieval.
        store.deleteEventlogs(new int[] {store.retrieveEventlogs(1)[0].mDbId});
        // The count must equal the rows really left. With one stored row deleted, both sides are
        // 0; a count that began at zero would end at -1.
        assertEquals(TrackerTestSupport.rows().size(), store.getNumStoredEvents());
    }

    @Test
    public void logPaymentFromItsPartsStoresEvenAMissingOneAsFalse() throws Exception {
        // The parts are product id, title, price, locale, status, transaction id and one more int.
        assertTrue(tracker.logPayment("gem", "Gems", 1.99, "USD", 0, "o-2", 1));
        // A null product id returns false, but the row is still stored with product_id "" and the
        // given transaction id.
        assertFalse(tracker.logPayment(null, "Gems", 1.99, "USD", 0, "o-3", 1));

        List<String> events = events();
        assertEquals(2, events.size());
        JSONObject payment = param(events.get(0));
        assertEquals("gem", payment.getString("product_id"));
        assertEquals("USD", payment.getString("price_locale"));
        assertEquals(1.99, payment.getDouble("price"), 0);
        assertEquals("", param(events.get(1)).getString("product_id"));
        assertEquals("o-3", param(events.get(1)).getString("transaction_id"));
    }

    @Test
    public void setUserIdStoresALogin() throws Exception {
        assertTrue(tracker.setUserId("u-1"));
        // An empty user id returns false but still stores a login row with user_id "".
        assertFalse(tracker.setUserId(""));

        List<String> events = events();
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("login "));
        assertEquals("u-1", param(events.get(0)).getString("user_id"));
        assertEquals("", param(events.get(1)).getString("user_id"));
    }

    @Test
    public void setUserProfileChecksBirthdayAndGenderAndStoresTheUpdateAnyway() throws Exception {
        // The birthday parts are joined with dashes into "1990-04-01".
        assertTrue(tracker.setUserProfile("1990", "04", "01", 1));
        // Unpadded month and day make the call return false and store the birthday as "". Gender 5
        // also returns false but is stored as given.
        assertFalse(tracker.setUserProfile("1990", "4", "1", 2));
        assertFalse(tracker.setUserProfile("1990", "04", "01", 5));

        List<String> events = events();
        assertEquals(3, events.size());
        JSONObject update = param(events.get(0));
        assertTrue(events.get(0).startsWith("segment_update "));
        assertEquals("1990-04-01", update.getString("birthday"));
        assertEquals(1, update.getInt("gender"));
        // The locale is added by the tracker, not passed in by the caller.
        assertTrue(update.has("locale"));
        assertEquals("", param(events.get(1)).getString("birthday"));
        assertEquals(5, param(events.get(2)).getInt("gender"));
    }

    @Test
    public void adEventsAreStoredAndAMissingIdRefused() throws Exception {
        // The arguments are campaign, ad area and creative ids; a click adds x and y positions.
        assertTrue(tracker.logImpression(101, 301, 201));
        assertTrue(tracker.logClick(101, 301, 201, 100, 200));
        // A -1 campaign or ad area id returns false and, unlike logEvent, stores nothing, as the
        // count of two shows.
        assertFalse(tracker.logImpression(-1, 301, 201));
        assertFalse(tracker.logClick(101, -1, 201, 100, 200));

        List<String> events = events();
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("impression "));
        assertEquals(201, param(events.get(0)).getInt("creative_id"));
        assertTrue(events.get(1).startsWith("click "));
        assertEquals(200, param(events.get(1)).getInt("click_position_y"));
    }
}
