/*
 * Stand-in for Google Play Services, which no registry reachable here serves: only what
 * net.talveren.android.tracker.core.DeviceInfo calls. Not the real library.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The stand-in is always there.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
