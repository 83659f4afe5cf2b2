package net.talveren.android.tracker;

import android.content.Context;

import java.util.TreeMap;

import net.talveren.android.tracker.common.TrackerConstants;
import net.talveren.android.tracker.core.Core;
import net.talveren.android.tracker.core.CoreData;
import net.talveren.android.tracker.utility.Util;

/**
 * The tracker's side of the shared core: settings, the consumer key and the user's profile.
 */
final class InnerTracker {

    private InnerTracker() {
    }

    /**
     * Starts the core with the settings already in CoreData, so that what an app gave through
     * Core.initialize stays.
     */
    static void initialize(Context context) {
        // Core receives a new TreeMap holding the current params.
        Core.initialize(context, new TreeMap<String, Object>(CoreData.getParams()));
    }

    /**
     * Keeps the consumer key and the app's version in local storage, where the request meta
     * part reads them.
     */
    static boolean configureConsumerKey(Context context, String consumerKey) {
        // Two separate writes, and the result is always true. The app's version is read from the
        // package at each call.
        Core core = Core.getInstance();
        core.storeLocalSetting(TrackerConstants.META_CONSUMER_KEY, consumerKey);
        core.storeLocalSetting(TrackerConstants.META_APP_VERSION,
                Util.getVersionName(context, context.getPackageName()));
        return true;
    }

    static void setBirthday(String birthday) {
        CoreData.put(TrackerConstants.PARAM_BIRTHDAY, birthday);
    }

    static void setGender(int gender) {
        // Stored as a decimal string, so 1 becomes "1".
        CoreData.put(TrackerConstants.PARAM_GENDER, String.valueOf(gender));
    }
}
