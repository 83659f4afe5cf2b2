/*
 * Sets up the shared core with a development server address before starting the tracker with a
 * consumer key, logs an opening event and a user profile, and then ties the tracker's session to
 * the activity's start and stop. It also offers an interstitial on each resume and lets the
 * tracker handle the back key first.
 */
package net.talveren.android.tracker.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;
import java.util.TreeMap;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.Core;

/**
 * An app's activity that uses the tracker. The server is the one the system property
 * "example.server" names, as host:port.
 */
public class ExampleActivity extends Activity {

    private final GreeServiceTracker tracker = GreeServiceTracker.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("developmentMode", "develop");
        params.put("serverUrlSuffix", System.getProperty("example.server", "127.0.0.1:8099"));
        Core.initialize(getApplicationContext(), params);

        tracker.initialize(getApplication(), "example-consumer-key");
        tracker.logEvent("example_opened", Collections.singletonMap("screen", "main"));
        tracker.setUserProfile("1990", "04", "01", 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.startSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.showInterstitial(this);
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when the tracker reports that it did not take the
        // key.
        if (!tracker.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        tracker.stopSession();
        super.onStop();
    }
}
