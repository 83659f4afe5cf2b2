/*
 * Sends one batch of tracking data as an HTTP POST to the tracking endpoint and reports the
 * outcome through Callbacks. sendRequests takes the entry "body" from the options map as the
 * payload and sends every other entry as a request header. A non-200 status or an unreadable
 * response body calls serverError, a body that fails checkBodyHash reports nothing, and only a
 * fully accepted response calls requestSent with the given dbIds. installCallbacks has to be
 * called before sendRequests, because the callbacks are used without a null check.
 */
package net.talveren.android.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.talveren.android.tracker.utility.GreeApiResponse;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Url;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requester.
 */
class Requester {

    /**
     * Receiver of request outcomes; the dbIds passed to sendRequests are returned unchanged on
     * success.
     */
    interface Callbacks {
        void serverError(int statusCode);
        void requestSent(int[] dbIds);
    }

    /**
     * Host supplied at construction; the request URL itself comes from
     * Url.getGreeTrackingEndpoint().
     */
    HttpHost mHost;
    Callbacks mCallbacksForNetworkDispatcher;
    /**
     * HTTP status of the most recent request that got a response; not reset when a request fails
     * before that point.
     */
    int mLastStatusCode;

    /**
     * HTTP Client wrapper Associate with the Networkdispatcher
     */
    public Requester(HttpHost host) {
        TrackerLog.enter();
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        mHost = host;
        TrackerLog.exit();
    }

    /**
     * Pass callbacks when the request sent, then callbacks to Networkdispatcher
     * to delete entry.
     */
    public void installCallbacks(Callbacks callbacks) {
        TrackerLog.enter();
        mCallbacksForNetworkDispatcher = callbacks;
        TrackerLog.exit();
    }

    /**
     * Close current request
     */
    public void finishedCurrentRequests() {
        TrackerLog.enter();
        closeConnection();
        TrackerLog.exit();
    }

    /**
     * Send post requests in one go.
     *
     * @param options
     *            Provide POST header data
     *            options.get("body") : String. post data
     *            options.get(Headerkey) : String. header data
     * @throws IllegalArgumentException
     *             throw if options does not have "body" key
     * @exception HttpException
     *                If http client fails to get or put.
     * @exception IOException
     *                If failed to get or put.
     */
    public void sendRequests(Map<String, String> options, int[] dbIds)
            throws IOException, HttpException, IllegalArgumentException {
        TrackerLog.enter();

        // A null map is only logged: nothing is sent and no callback is made.
        if (options == null) {
            TrackerLog.e("not enough input...");
        } else if (!options.containsKey("body")) {
            throw new IllegalArgumentException("map have to contain body");
        } else {
            // The path is appended directly, so the endpoint string has to end with a slash.
            URL url = new URL(Url.getGreeTrackingEndpoint() + "v1.0/track");
            HttpURLConnection conn;
            if (url.toString().startsWith("https")) {
                // Sets a process-wide system property that turns off HTTP connection reuse, before
                // the HTTPS connection is opened.
                System.setProperty("http.keepAlive", "false");
                conn = (HttpsURLConnection)url.openConnection();
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }
            conn.setRequestMethod("POST");

            String body = null;
            // All non-body entries become headers, so callers put Content-Type and similar headers
            // in the same map as the payload.
            for (String key : options.keySet()) {
                if (key.equals("body")) {
                    body = options.get(key);
                } else {
                    conn.setRequestProperty(key, options.get(key));
                }
            }

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.connect();

            OutputStream os = conn.getOutputStream();

            // Parsing is only for the debug log; invalid JSON is logged and the body is still sent
            // unchanged.
            try {
                JSONObject json = new JSONObject(body);
                TrackerLog.d("JSON" + json.toString());
            } catch (JSONException e) {
                TrackerLog.e(e.getMessage());
            }

            // The payload is encoded as UTF-8 and the stream is closed before the status is read.
            os.write(body.getBytes("UTF-8"));
            os.close();

            mLastStatusCode = conn.getResponseCode();
            if (mLastStatusCode != HttpURLConnection.HTTP_OK) {
                mCallbacksForNetworkDispatcher.serverError(mLastStatusCode);
                closeConnection();
                TrackerLog.exit();
                return;
            }
            // The response headers are passed in along with the body, and checkBodyHash verifies
            // the body before success is reported.
            GreeApiResponse greeApiResponse = new GreeApiResponse(conn.getHeaderFields());
            if (!greeApiResponse.setBody(conn.getInputStream())) {
                mCallbacksForNetworkDispatcher.serverError(mLastStatusCode);
                closeConnection();
                TrackerLog.exit();
                return;
            }

            // A failed hash check ends the request without either callback, so the caller neither
            // deletes the events nor counts a server error.
            if (!greeApiResponse.checkBodyHash()) {
                closeConnection();
                TrackerLog.exit();
                return;
            }

            mCallbacksForNetworkDispatcher.requestSent(dbIds);
            TrackerLog.exit();
        }
    }

    private void closeConnection() {
        // nothing to do.
    }
}
