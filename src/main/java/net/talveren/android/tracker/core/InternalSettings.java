/*
 * Key names for core parameters held in CoreData, plus a deny list that decides which of them may
 * be written to local storage. Core checks each key with canStoreLocalStorage before persisting
 * settings.
 */
package net.talveren.android.tracker.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class InternalSettings {

    public static final String ConsumerKey = "consumerKey";
    public static final String ConsumerSecret = "consumerSecret";

    public static final String MacAddress = "macAddress";
    // a oauth token of a user
    public static final String Token = "token";
    public static final String TokenSecret = "tokenSecret";
    public static final String Udid = "udid";
    public static final String UserId = "userid";

    // the development mode specifies to which server the connection is made to.
    public static final String DevelopmentMode = "developmentMode";
    public static final String ServerUrlSuffix = "serverUrlSuffix";

    // ThreadPool
    public static final String CoreThreadPoolSize = "coreThreadPoolSize";
    public static final String MaxThreadPoolSize = "maxThreadPoolSize";
    public static final String ThreadKeepAlive = "threadKeepAlive";

    public static final String DisableSendingAndroidId = "disableSendingAndroidId";
    public static final String DisableSendingMacAddress = "disableSendingMacAddress";
    public static final String EnableFakeRootedDevice = "enableFakeRootedDevice";

    public static final String AppStarted = "appStarted";
    public static final String EnableLogging = "enableLogging";

    // フロントシステムのバージョン
    public static final String ServerFrontendApi = "serverFrontendApi";
    public static final String EnableRandomUuidGeneration = "enableRandomUuidGeneration";
    // error logging level
    public static final String LogLevel = "logLevel";

    /**
     * Keys that must never be persisted: the consumer key and secret, the user's token and token
     * secret, the device UDID and the MAC address.
     */
    private static final List<String> mMustNotStoredList;

    static {
        mMustNotStoredList = Arrays.asList(new String[] {
                ConsumerKey, ConsumerSecret, Token, TokenSecret, Udid, MacAddress
        });
    }

    /**
     * Returns false for a null or empty key or for one on the deny list, and true otherwise; for
     * example, "userid" is storable and "consumerSecret" is not. The check is an exact,
     * case-sensitive match.
     */
    public static boolean canStoreLocalStorage(String key) {
        if (TextUtils.isEmpty(key) || mMustNotStoredList.contains(key)) {
            return false;
        }
        return true;
    }
}
