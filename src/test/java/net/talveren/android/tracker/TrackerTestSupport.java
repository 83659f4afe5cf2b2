package net.talveren.android.tracker;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.talveren.android.tracker.core.Core;
import net.talveren.android.tracker.core.CoreData;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What tests share: a fresh process's state, the core thread's queue, and the event store's
 * rows.
 */
public final class TrackerTestSupport {

    /**
     * the tracker's 60-second dispatch and a little more: an event stored while a batch is out
     * goes with the next dispatch
     */
    public static final Duration PAST_A_DISPATCH = Duration.ofSeconds(61);

    private TrackerTestSupport() {
    }

    /**
     * Robolectric keeps static fields from one test to the next in one JVM; a new process of the
     * app would start without the tracker, the core and its settings.
     */
    public static void newProcess() throws Exception {
        // The tracker, the core and its storage go back to null, and the settings to an empty map,
        // as in a process that has just started.
        setStatic(GreeServiceTracker.class, "mTracker", null);
        setStatic(Core.class, "instance", null);
        setStatic(Core.class, "mLocalStorage", null);
        setStatic(CoreData.class, "sCoreParams", new ConcurrentHashMap<String, Object>());
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        // The fields are private, so reflection must lift the access check before setting them.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** the app's settings that send to a server on this machine */
    public static void useServer(int port) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("developmentMode", "develop");
        params.put("serverUrlSuffix", "127.0.0.1:" + port);
        Core.initialize(RuntimeEnvironment.getApplication(), params);
    }

    /** waits until all that is queued on the tracker's thread has run */
    public static void flushCoreThread() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // A false return means the tracker has no thread yet; waiting on the latch would then only
        // time out.
        assertTrue(GreeServiceTracker.getInstance().runOnServiceTrackerThread(latch::countDown));
        // The ten-second limit fails a stuck thread instead of hanging the run.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after ten seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** waits, and runs the main looper and the app's clock on by the step between looks */
    public static void idleUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor runs the main looper's due tasks and moves the app's clock by step; the
            // sleep lets the tracker's own threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
    }

    /** the stored events, oldest first, as "type param" */
    public static List<String> rows() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> rows = new ArrayList<String>();
        // Opening a missing database would create it, so no file means no rows.
        if (!app.getDatabasePath("analytics.db").exists()) {
            return rows;
        }
        // Read-only, so reading the rows creates and changes nothing.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("analytics.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // _id order gives the oldest event first.
        try (Cursor cursor = db.rawQuery("SELECT type, param FROM eventlog ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }
}
