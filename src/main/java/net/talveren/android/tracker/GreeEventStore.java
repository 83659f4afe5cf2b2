package net.talveren.android.tracker;

import java.util.Map;

import org.json.JSONObject;

/**
 * Where the tracker keeps its events until they are sent.
 */
interface GreeEventStore {

    boolean checkSessionInterval(Map<String, Long> sessionIntervalTime);

    /**
     * ids are the mDbId values a dispatcher reports through eventlogDispatched.
     */
    void deleteEventlogs(int[] ids);

    int getNumStoredEvents();

    void putEventlog(long timestamp, String type, Map<String, String> data);

    void putEventlog(long timestamp, String type, JSONObject data);

    GreeEventLog[] retrieveEventlogs(int num);
}
