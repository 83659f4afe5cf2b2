/*
 * Static helpers that read device attributes: the Google advertising ID through Play services, a
 * rooted-device check, SIM and network operator codes through TelephonyManager, and a UUID from
 * LocalStorage. Each reads Core's context or the Injector, so Core.initialize must have run first.
 * Only the SIM operator is cached between calls.
 */
package net.talveren.android.tracker.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.talveren.android.tracker.storage.LocalStorage;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;

public class DeviceInfo {

    /**
     * Cached after the first successful read; a null result from TelephonyManager is looked up
     * again on the next call.
     */
    private static String sSimOperator = null;
    private static final String KEY_UUID = "uuid";

    /**
     * Get Google advertising ID
     * 
     * @return advertising ID
     */
    public static String getAdvertisingId() {
        // Returns null when Play services are unavailable or when any of the four caught
        // exceptions occurs; these are logged, not rethrown. The Play services client throws
        // IllegalStateException when called on the main thread, which lands in the first branch.
        Context context = Core.getInstance().getContext();
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (IllegalStateException e) {
                TrackerLog.e(e.getMessage());
            } catch (GooglePlayServicesRepairableException e) {
                TrackerLog.e(e.getMessage());
            } catch (IOException e) {
                TrackerLog.e(e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                TrackerLog.e(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Check device status for rooted.
     * 
     * @return whether device is rooted.
     */
    public static boolean isRooted() {
        // The checks short-circuit from left to right: the fake-root setting, two file paths, then
        // whether a specific package is installed.
        return (isFakeRootedDevice() || new File("/system/bin/su").exists()
                || new File("/system/app/Superuser.apk").exists() || Util.getPackageInfo(
                Core.getInstance().getContext(), "com.noshufou.android.su") != null);
    }

    /**
     * Check device status for faking rooted device.
     * 
     * @return whether device is fake-rooted.
     */
    public static boolean isFakeRootedDevice() {
        // Only the exact string "true" enables it; any other value, including an absent key,
        // counts as false.
        return "true".equals(CoreData.get(InternalSettings.EnableFakeRootedDevice));
    }

    /**
     * Get sim operator code
     * 
     * @return sim operator code or empty (null)
     */
    public static String getSimOperator() {
        // The permission check runs before the cache is consulted, so without permission null is
        // returned even when a value is cached.
        if (!Util.checkTelephonyPermission()) {
            return null;
        }
        if (sSimOperator == null) {
            TelephonyManager tm = (TelephonyManager) Core.getInstance().getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            sSimOperator = tm.getSimOperator();
        }
        return sSimOperator;
    }

    /**
     * Get network operator code
     * 
     * @return network operator code or empty (null)
     */
    public static String getNetworkOperator() {
        if (!Util.checkTelephonyPermission()) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) Core.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }

    /**
     * Get the stored UUID, or a new random one if none is stored
     * 
     * @return UUID
     */
    public static String getUuid() {
        // Returns the stored UUID, or a new random one when the stored value is null or empty.
        LocalStorage localStorage = Injector.getInstance(LocalStorage.class);
        String uuid = localStorage.getString(KEY_UUID);
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }
}
