package net.talveren.android.tracker;

import org.json.JSONException;
import org.json.JSONObject;

import net.talveren.android.tracker.utility.TrackerLog;

/**
 * One stored event, as the event store hands it to a dispatcher.
 */
public class GreeEventLog {

    /** seconds since the epoch */
    public final long mTimestamp;
    public final String mType;
    /** the event's parameters; empty when none were stored */
    public final JSONObject mOption;
    /** the row of the event store that holds it */
    public final int mDbId;

    /**
     * A param that is null or not a JSON object leaves mOption empty. The parse error is only
     * logged, so the event still goes out, without its parameters.
     */
    GreeEventLog(long timestamp, String type, String param, int dbId) {
        mTimestamp = timestamp;
        mType = type;
        JSONObject option = new JSONObject();
        if (param != null) {
            try {
                option = new JSONObject(param);
            } catch (JSONException e) {
                TrackerLog.e(e.getMessage());
            }
        }
        mOption = option;
        mDbId = dbId;
    }
}
