/*
 * Stand-in for Google Play Services, which no registry reachable here serves: only what
 * net.talveren.android.tracker.core.DeviceInfo calls. Not the real library.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
