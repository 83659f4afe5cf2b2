package net.talveren.android.tracker.utility;

/**
 * The server that tracking and ad requests go to, chosen by the core settings developmentMode
 * and serverUrlSuffix.
 */
public final class Url {

    private static final String MODE_DEVELOP = "develop";

    private static final String PRODUCTION_ENDPOINT = "https://tracker.talveren.net/";

    /**
     * volatile, so an endpoint set on one thread is seen by the threads that send requests.
     */
    private static volatile String sEndpoint = PRODUCTION_ENDPOINT;

    private Url() {
    }

    /**
     * @param developmentMode
     *            "production" or empty for the production server; "develop" for the server at
     *            serverUrlSuffix, such as "127.0.0.1:8080", over http
     */
    public static void initialize(String developmentMode, String serverUrlSuffix) {
        if (MODE_DEVELOP.equals(developmentMode)) {
            sEndpoint = "http://" + serverUrlSuffix + "/";
        } else {
            sEndpoint = PRODUCTION_ENDPOINT;
        }
    }

    /**
     * @return the base URL of the endpoints, ending in "/"
     */
    public static String getGreeTrackingEndpoint() {
        return sEndpoint;
    }
}
