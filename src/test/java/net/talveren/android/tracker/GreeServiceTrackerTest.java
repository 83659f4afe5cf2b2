/*
 * Checks the tracker's own start-up. initialize stores one app_start row and saves the key under
 * consumer_key in the "Gree" preferences, and it refuses a null application or an empty or null
 * key. runOnServiceTrackerThread returns false before initialize and afterwards runs tasks on the
 * thread named GreeServiceTracker. Each test begins from cleared statics with no server settings
 * applied.
 */
package net.talveren.android.tracker;

import android.app.Application;
import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GreeServiceTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GreeServiceTracker tracker;

    @Before
    public void setUp() throws Exception {
        TrackerTestSupport.newProcess();
        // getInstance comes after newProcess, so each test gets a fresh tracker rather than one
        // left by an earlier test.
        tracker = GreeServiceTracker.getInstance();
    }

    @Test
    public void initializeStoresAppStartAndTheKey() throws Exception {
        tracker.initialize(app, "key-1");
        TrackerTestSupport.flushCoreThread();

        List<String> rows = TrackerTestSupport.rows();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("app_start "));
        assertEquals("key-1", app.getSharedPreferences("Gree", Context.MODE_PRIVATE).getString("consumer_key", null));
    }

    @Test
    public void initializeRefusesNoApplicationOrNoKey() {
        // Each pair must make initialize throw IllegalArgumentException; fail names the pair that
        // got through.
        for (Object[] args : new Object[][] {{null, "key"}, {app, ""}, {app, null}}) {
            try {
                tracker.initialize((Application) args[0], (String) args[1]);
                fail("accepted " + args[0] + ", " + args[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void runOnServiceTrackerThreadRunsOnTheTrackersThreadOnceStarted() throws Exception {
        final Runnable nothing = () -> { };
        assertFalse(tracker.runOnServiceTrackerThread(nothing));

        tracker.initialize(app, "key-1");
        // A one-element array lets the lambda hand the thread name back, since a captured local
        // must be effectively final.
        final String[] thread = new String[1];
        assertTrue(tracker.runOnServiceTrackerThread(() -> thread[0] = Thread.currentThread().getName()));
        // The flush task queues behind the recording task, so thread[0] is set before it is read.
        TrackerTestSupport.flushCoreThread();
        assertEquals("GreeServiceTracker", thread[0]);
    }
}
