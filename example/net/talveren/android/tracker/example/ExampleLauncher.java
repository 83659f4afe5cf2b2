package net.talveren.android.tracker.example;

import android.Manifest;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.talveren.android.tracker.GreeServiceTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for ExampleActivity, under Robolectric: grants what Android grants at install,
 * runs the activity's life and its main looper, and prints what happened. Not a test; it runs
 * with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class);
        activity.create().start().resume();

        GreeServiceTracker tracker = GreeServiceTracker.getInstance();
        // Waits up to 20000 ms of the app's clock; shown is false if the interstitial was not up
        // by then.
        boolean shown = runMainLooperUntil(() -> tracker.getInterstitial() != null && tracker.getInterstitial().isShowing());
        runMainLooperUntil(() -> false, 1000); // the fade-in, after which the impression is stored
        // Waiting for 0 ends only once the database exists and is empty, since storedRows gives -1
        // when it doesn't.
        runMainLooperUntil(() -> storedRows() == 0);
        System.out.println("interstitial shown: " + shown);
        System.out.println("rows left in the event store: " + storedRows());

        activity.pause().stop();
        runMainLooperUntil(() -> storedRows() == 0); // the session goes out some seconds later
        System.out.println("after stop, rows left in the event store: " + storedRows());
    }

    private static boolean runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        return runMainLooperUntil(done, 20000);
    }

    /** runs the main looper 50 ms at a time, for up to the given time of the app's clock */
    private static boolean runMainLooperUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Each step moves the looper's clock 50 ms, so 20000 ms is 400 steps and at least 4 s of
        // real sleep.
        for (long ran = 0; ran < millis; ran += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10); // the network answers in real time
        }
        // One more check after the last step, so a result the final idle brought still counts.
        return done.getAsBoolean();
    }

    private long storedRows() {
        File file = app.getDatabasePath("analytics.db");
        // -1 keeps "no database yet" apart from "no rows left".
        if (!file.exists()) {
            return -1;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "eventlog");
        } finally {
            db.close();
        }
    }
}
