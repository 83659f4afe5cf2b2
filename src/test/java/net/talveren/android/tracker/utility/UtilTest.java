/*
 * Checks Util against a tracker that has been initialized with key-1 and drained, so the key and
 * settings are in place. generateMetaPart reports the consumer key, a device identifier, the
 * platform, screen width, a compromised flag and a timestamp. A stored local setting flips the
 * flag, and the phone-state permission adds the network operator. The last test locks rotation on
 * an activity created in landscape.
 */
package net.talveren.android.tracker.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.TrackerTestSupport;
import net.talveren.android.tracker.core.Core;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TrackerTestSupport.newProcess();
        // The server is set before initialize; nothing in these tests waits on a reply.
        TrackerTestSupport.useServer(9);
        GreeServiceTracker.getInstance().initialize(app, "key-1");
        // Waits for initialize's queued work, so the meta part sees the stored key.
        TrackerTestSupport.flushCoreThread();
    }

    @Test
    public void metaPartDescribesTheAppAndTheDevice() throws Exception {
        JSONObject meta = Util.generateMetaPart().getJSONObject("meta");

        assertEquals("key-1", meta.getJSONObject("consumer").getString("consumer_key"));
        assertFalse(meta.getString("identifier").isEmpty());
        JSONObject environment = meta.getJSONObject("environment");
        assertEquals("android", environment.getString("platform"));
        // resolution_x is the display width in pixels.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, environment.getInt("resolution_x"));
        assertFalse(environment.getBoolean("compromised"));
        assertFalse(environment.has("sim_opertor")); // without READ_PHONE_STATE
        assertTrue(meta.getLong("timestamp") > 0);
    }

    @Test
    public void fakeRootAndPhoneStatePermissionShowInTheMetaPart() throws Exception {
        // This local setting alone makes the device report as compromised.
        Core.getInstance().storeLocalSetting("enableFakeRootedDevice", "true");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted, the operator set on the shadow TelephonyManager appears
        // under network_opertor.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("44010");

        JSONObject environment = Util.generateMetaPart().getJSONObject("meta").getJSONObject("environment");
        assertTrue(environment.getBoolean("compromised"));
        assertEquals("44010", environment.getString("network_opertor"));
    }

    @Test
    @Config(qualifiers = "land")
    public void lockingTheRotationInLandscapeKeepsLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Disabling rotation must hold the current orientation, landscape here, rather than a
        // default one.
        Util.requestRotationEnabled(false, activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
