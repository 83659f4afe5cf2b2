/*
 * Turns each batch of stored events into one signed JSON request and sends it on a single
 * background HandlerThread. init starts that thread once, even if it is called again, and keeps
 * the callbacks; dispatchEvents queues one job per batch. Row ids reach eventlogDispatched only
 * through the Requester's requestSent callback, while dispatchFinished follows every job. init
 * must come before dispatchEvents, because mHandler is null until then.
 */
package net.talveren.android.tracker;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.talveren.android.tracker.common.TrackerConstants;
import net.talveren.android.tracker.utility.GreeApiResponse;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Url;
import net.talveren.android.tracker.utility.Util;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each batch of events to the tracking server through a Requester, on a thread of its own.
 */
class NetworkDispatcher implements Dispatcher {

    private Callbacks mCallbacks;
    private HandlerThread mThread;
    private Handler mHandler;

    @Override
    public void init(Callbacks callbacks) {
        TrackerLog.enter();
        mCallbacks = callbacks;
        if (mThread == null) {
            mThread = new HandlerThread("NetworkDispatcher");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
        }
        TrackerLog.exit();
    }

    @Override
    public void dispatchEvents(final GreeEventLog[] eventlogs) {
        TrackerLog.enter();
        // The callbacks are taken when the batch is posted, so a later init with other callbacks
        // cannot redirect this batch's reports.
        final Callbacks callbacks = mCallbacks;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    send(eventlogs, callbacks);
                } catch (Exception e) {
                    TrackerLog.e("sending events failed : " + e);
                } finally {
                    // This is in finally so that the owner hears the batch is over even when
                    // building or sending the request threw.
                    callbacks.dispatchFinished();
                }
            }
        });
        TrackerLog.exit();
    }

    /**
     * The body is the meta part with the events under "entity"; its signature goes in the header,
     * as the ad request sends it.
     */
    private void send(GreeEventLog[] eventlogs, final Callbacks callbacks) throws Exception {
        JSONArray entity = new JSONArray();
        // ids[i] is the store row of entity's i-th event, and the Requester reports these ids back
        // once the request has gone.
        int[] ids = new int[eventlogs.length];
        for (int i = 0; i < eventlogs.length; i++) {
            JSONObject event = new JSONObject();
            event.put("type", eventlogs[i].mType);
            event.put("timestamp", eventlogs[i].mTimestamp);
            event.put("param", eventlogs[i].mOption);
            entity.put(event);
            ids[i] = eventlogs[i].mDbId;
        }
        JSONObject body = Util.generateMetaPart();
        body.put(TrackerConstants.ENTITY_TAG, entity);
        String bodyString = body.toString();

        Map<String, String> options = new HashMap<String, String>();
        options.put("body", bodyString);
        options.put("Content-Type", "application/json; charset=UTF-8");
        // The hash is computed over the exact string put under "body", so the signature matches
        // what is sent.
        options.put(GreeApiResponse.SIGNATURE_HEADER, Util.generateBodyHash(bodyString));

        URL endpoint = new URL(Url.getGreeTrackingEndpoint());
        // URL.getPort gives -1 when the endpoint names no port, and HttpHost then uses the
        // scheme's default port.
        Requester requester = new Requester(new HttpHost(endpoint.getHost(), endpoint.getPort(), endpoint.getProtocol()));
        requester.installCallbacks(new Requester.Callbacks() {
            @Override
            public void serverError(int statusCode) {
                TrackerLog.e("server error : " + statusCode);
            }

            @Override
            public void requestSent(int[] dbIds) {
                callbacks.eventlogDispatched(dbIds);
            }
        });
        requester.sendRequests(options, ids);
        requester.finishedCurrentRequests();
    }

    @Override
    public void stop() {
        TrackerLog.enter();
        if (mThread != null) {
            // quitSafely still runs jobs already queued. Clearing mThread lets a later init start
            // a fresh thread.
            mThread.quitSafely();
            mThread = null;
        }
        TrackerLog.exit();
    }
}
