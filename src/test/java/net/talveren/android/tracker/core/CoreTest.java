/*
 * Tests Core.initialize: which given settings it writes to the "Gree" preferences, which it keeps
 * only in CoreData, and that stored settings are loaded back. Also checks how the tracking
 * endpoint follows the development mode and server suffix. setUp clears Core's static storage so
 * initialize builds it again.
 */
package net.talveren.android.tracker.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.TreeMap;

import net.talveren.android.tracker.utility.Url;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file Core writes; tests read it directly to see what was persisted.
     */
    private final SharedPreferences stored = app.getSharedPreferences("Gree", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        // Reflection clears the private static field, so each initialize starts without storage.
        java.lang.reflect.Field field = Core.class.getDeclaredField("mLocalStorage");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void initializeStoresWhatMayBeStoredAndLoadsStoredSettingsBack() {
        // Stored before initialize to show that saved settings come back into CoreData.
        stored.edit().putString(InternalSettings.LogLevel, "3").commit();
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put(InternalSettings.EnableLogging, "true");
        params.put(InternalSettings.ConsumerSecret, "secret");

        Core.initialize(app, params);

        assertEquals("true", stored.getString(InternalSettings.EnableLogging, null));
        // The consumer secret reaches CoreData but is not written to the preferences.
        assertFalse(stored.contains(InternalSettings.ConsumerSecret));
        assertEquals("secret", CoreData.get(InternalSettings.ConsumerSecret));
        assertEquals("3", CoreData.get(InternalSettings.LogLevel));

        // storeLocalSetting filters too: the token is not persisted, while the unlisted key
        // "later" is.
        Core.getInstance().storeLocalSetting(InternalSettings.Token, "token");
        Core.getInstance().storeLocalSetting("later", "value");
        assertFalse(stored.contains(InternalSettings.Token));
        assertEquals("value", stored.getString("later", null));
    }

    @Test
    public void urlIsProductionByDefaultAndTheGivenHostInDevelopMode() {
        // With no params the endpoint is https.
        Core.initialize(app, new TreeMap<String, Object>());
        assertTrue(Url.getGreeTrackingEndpoint(), Url.getGreeTrackingEndpoint().startsWith("https://"));

        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put(InternalSettings.DevelopmentMode, "develop");
        params.put(InternalSettings.ServerUrlSuffix, "127.0.0.1:8099");
        Core.initialize(app, params);
        // In develop mode the endpoint is plain http on the given host and port, ending with a
        // slash.
        assertEquals("http://127.0.0.1:8099/", Url.getGreeTrackingEndpoint());

        // The same map with mode production shows that the suffix counts only in develop mode.
        params.put(InternalSettings.DevelopmentMode, "production");
        Core.initialize(app, params);
        assertTrue(Url.getGreeTrackingEndpoint().startsWith("https://"));
    }
}
