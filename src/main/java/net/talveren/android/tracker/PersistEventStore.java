/*
 * Keeps tracker events in a local SQLite table named eventlog, capped at MAX_HITS rows, and hands
 * them back in insertion order so they can be sent and then deleted by id. Both putEventlog
 * overloads insert one row inside a transaction, retrieveEventlogs reads the oldest rows, and
 * deleteEventlogs removes rows by _id. The numStoredEvents counter is shared by these methods: it
 * is loaded lazily from COUNT(*) and then adjusted on each insert and delete. checkSessionInterval
 * looks for a stored session event that is too recent, removes it and reports its times to the
 * caller.
 */
package net.talveren.android.tracker;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage for tracking events.
 *
 * Stores tracker events in a SQLite database.
 */
class PersistEventStore implements GreeEventStore {
    /**
     * SQLite file name used by the Context constructor; DataBaseHelper opens or creates it.
     */
    private static final String DATABASE_NAME = "analytics.db";
    /**
     * Schema version passed to SQLiteOpenHelper; DataBaseHelper makes no schema changes when it is
     * raised.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Upper bound on stored rows; both putEventlog overloads skip inserting once numStoredEvents
     * reaches 1000.
     */
    private static final int MAX_HITS = 1000;

    /**
     * The four eventlog column names, used both for ContentValues keys and for cursor column
     * lookups.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_EVENT = "type";
    private static final String KEY_DATE = "timestamp";
    private static final String KEY_PARAM = "param";

    // minimum interval in seconds between session events
    private static final int NEXTSESSION = 3;

    /**
     * Event rows: an autoincrement _id that gives insertion order, a timestamp, a required type
     * and an optional JSON text param.
     */
    private static final String CREATE_EVENTLOG_TABLE =
            "create table if not exists eventlog " +
                    "( _id INTEGER primary key autoincrement, " +
                    " timestamp INTEGER, type TEXT NOT NULL, param TEXT);";

    /**
     * Table keyed by a text id with an integer count; onCreate creates it together with eventlog.
     */
    private static final String CREATE_ADMANAGE_TABLE =
            "create table if not exists admanage " +
                    "( _id TEXT primary key, " +
                    " count INTEGER);";

    /**
     * Cached row count of eventlog; 0 doubles as "not loaded", so an empty table is re-counted
     * from the database on every check.
     */
    private volatile int numStoredEvents;

    private DataBaseHelper dbHelper;

    /**
     * Constructs a new EventStore which persists to disk, using the default
     * database name and version.
     */
    PersistEventStore(Context ctx) {
        // Delegates to the three-argument constructor with analytics.db and version 1.
        this(ctx, DATABASE_NAME, DATABASE_VERSION);
        TrackerLog.enter();
        TrackerLog.exit();
    }

    /**
     * Constructs a new EventStore which persists to disk, using the
     * given database name and version.
     */
    PersistEventStore(Context ctx, String databaseName, int version) {
        TrackerLog.enter();
        dbHelper = new DataBaseHelper(ctx, databaseName, version);
        TrackerLog.exit();
    }

    // Visible for testing
    PersistEventStore(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
        TrackerLog.exit();
    }

    /**
     * Ends the transaction and reports false instead of throwing if SQLite fails. A transaction
     * ended without setTransactionSuccessful is rolled back.
     */
    private static boolean endTransaction(SQLiteDatabase db) {
        TrackerLog.enter();

        try {
            db.endTransaction();
            TrackerLog.exit();
            return true;
        } catch (SQLiteException e) {
            TrackerLog.e("exception ending transaction:" + e.getMessage());
            TrackerLog.exit();
            return false;
        }
    }

    /**
     * Runs COUNT(*) on eventlog and returns 0 if the query fails or yields no row, so a failure
     * looks the same as an empty store.
     */
    private int getNumStoredEventsFromDb() {
        TrackerLog.enter();
        int numStoredEvents = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbh = dbHelper.getReadableDatabase();
            cursor = dbh.rawQuery("SELECT COUNT(*) from eventlog", null);
            if (cursor.moveToFirst()) {
                numStoredEvents = (int)cursor.getLong(0);
            }
        } catch (SQLiteException e) {
            TrackerLog.e(e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        TrackerLog.exit();
        return numStoredEvents;
    }

    /**
     * Returns false when a stored session event is less than NEXTSESSION seconds old. In that case
     * the event is deleted and, if a map is given, its start_time and end_time are copied into it.
     * Returns true when no such event exists or the query fails.
     */
    public boolean checkSessionInterval(final Map<String, Long> sessionIntervalTime) {
        TrackerLog.enter();

        Cursor c = null;
        try {
            SQLiteDatabase dbh = dbHelper.getReadableDatabase();
            // Session rows in _id order, so the oldest recent one is the one handled.
            c = dbh.query("eventlog", null, "type = ?", new String[]{"session"}, null, null, KEY_ID, null);
            while (c.moveToNext()) {
                GreeEventLog item = new GreeEventLog(
                        c.getLong(c.getColumnIndex(KEY_DATE)), c.getString(c.getColumnIndex(KEY_EVENT)),
                        c.getString(c.getColumnIndex(KEY_PARAM)), c.getInt(c.getColumnIndex(KEY_ID)));

                // if a stored session event is within 3 sec from now,
                // drop it and remove it from storage as well
                long now = Util.getCurrentUnixtime();
                // Stored timestamps may be in seconds or milliseconds; a millisecond value is
                // larger than now and makes the difference negative.
                long duration = now - item.mTimestamp;
                // Example: now 5000 and timestamp 4999000 give a negative duration; 4999000/1000
                // is 4999, so the duration becomes 1, which is under 3.
                if (duration < 0) {
                    // timestamp stored in milliseconds
                    duration = now - item.mTimestamp / 1000;
                }
                if (duration < NEXTSESSION) {
                    if (null != sessionIntervalTime) {
                        JSONObject json = item.mOption;
                        long startTime;
                        long endTime;
                        try {
                            // Both values are read as strings and parsed; a missing key or
                            // non-string value throws JSONException, which is logged, and the map
                            // is left unchanged.
                            startTime = Long.parseLong(json.getString("start_time"));
                            endTime = Long.parseLong(json.getString("end_time"));
                            // Values above Integer.MAX_VALUE are taken as milliseconds; for
                            // example 3000000000 becomes 3000000.
                            if (startTime > Integer.MAX_VALUE) {
                                startTime /= 1000;
                            }
                            if (endTime > Integer.MAX_VALUE) {
                                endTime /= 1000;
                            }
                            sessionIntervalTime.put("start_time", startTime);
                            sessionIntervalTime.put("end_time", endTime);
                        } catch (JSONException e) {
                            TrackerLog.e(e.getMessage());
                        }
                    }
                    // Only this one row is removed; the method returns right after, so later
                    // recent session rows stay stored.
                    deleteEventlogs(new int[]{item.mDbId});
                    TrackerLog.d("end - start too short");
                    TrackerLog.exit();
                    return false;
                }
            }
        } catch (SQLiteException e) {
            TrackerLog.e(e.getMessage());
        } finally {
            if (null != c) {
                c.close();
            }
        }
        TrackerLog.exit();
        return true;
    }

    /**
     * Synchronized with the insert blocks so the counter and rows change together. Each processed
     * entry of the caller's array is overwritten with -1, so passing the same array again skips
     * rows already deleted.
     */
    public synchronized void deleteEventlogs(int[] ids) {
        TrackerLog.enter();
        // The count is loaded before rows are taken off it, as putEventlog does before adding.
        getNumStoredEvents();

        try {
            final int len = ids.length;
            for (int i = 0; i < len; ++i) {
                // -1 marks an entry this method already handled.
                if (-1 == ids[i]) {
                    continue; // item already removed
                }
                SQLiteDatabase dbh = dbHelper.getWritableDatabase();
                int numRows = dbh.delete("eventlog", "_id = ?", new String[]{Long.toString(ids[i])});
                // Uses the actual number of deleted rows, so an id that no longer exists leaves
                // the count unchanged.
                numStoredEvents -= numRows;
                ids[i] = -1;
            }
        } catch (SQLiteException e) {
            TrackerLog.e(e.getMessage());
        }
        TrackerLog.exit();
    }

    // Visible for testing
    DataBaseHelper getDatabaseHelper() {
        TrackerLog.enter();
        TrackerLog.exit();
        return dbHelper;
    }

    /**
     * Returns the cached count, loading it from the database only while it is 0.
     */
    public int getNumStoredEvents() {
        TrackerLog.enter();
        if (numStoredEvents == 0) {
            numStoredEvents = getNumStoredEventsFromDb();
        }
        TrackerLog.exit();
        return numStoredEvents;
    }

    /**
     * Stores one event with data serialized as a JSON object; null data leaves param empty.
     */
    public void putEventlog(long timestamp, String type, Map<String, String> data) {
        TrackerLog.enter();
        if (numStoredEvents == 0) {
            numStoredEvents = getNumStoredEventsFromDb();
        }
        // The count is checked before the lock is taken, so the cap test and the insert are
        // separate steps.
        if (numStoredEvents < MAX_HITS) {
            // Shares the instance lock with deleteEventlogs.
            synchronized (this) {
                SQLiteDatabase dbh = null;
                try {
                    dbh = dbHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    TrackerLog.e("Can't get db: " + e.getMessage());
                    TrackerLog.exit();
                    return;
                }
                try {
                    dbh.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put(KEY_EVENT, type);
                    values.put(KEY_DATE, timestamp);
                    if (data != null) {
                        values.put(KEY_PARAM, new JSONObject(data).toString());
                    }
                    dbh.insert("eventlog", null, values);
                    numStoredEvents++;
                    // Marks the transaction successful so that endTransaction commits it; if the
                    // insert throws, this is skipped and the row is rolled back.
                    dbh.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    TrackerLog.e("putEventOuter:" + e.getMessage());
                } finally {
                    // Ends the transaction only if one was begun, so a failure in beginTransaction
                    // does not lead to ending a transaction that does not exist.
                    if (dbh.inTransaction()) {
                        endTransaction(dbh);
                    }
                }
            }
        } else {
            TrackerLog.d("Store full. Not storing last event.");
        }
        TrackerLog.exit();
    }

    /**
     * Same as the Map overload but stores the given JSONObject text as is.
     */
    public void putEventlog(long timestamp, String type, JSONObject data) {
        TrackerLog.enter();
        if (numStoredEvents == 0) {
            numStoredEvents = getNumStoredEventsFromDb();
        }
        if (numStoredEvents < MAX_HITS) {
            synchronized (this) {
                SQLiteDatabase dbh = null;
                try {
                    dbh = dbHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    TrackerLog.e("Can't get db: " + e.getMessage());
                    TrackerLog.exit();
                    return;
                }
                try {
                    dbh.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put(KEY_EVENT, type);
                    values.put(KEY_DATE, timestamp);
                    if (data != null) {
                        values.put(KEY_PARAM, data.toString());
                    }
                    dbh.insert("eventlog", null, values);
                    numStoredEvents++;
                    dbh.setTransactionSuccessful();
                } catch (SQLiteException e) {
                    TrackerLog.e("putEventOuter:" + e.getMessage());
                } finally {
                    if (dbh.inTransaction()) {
                        endTransaction(dbh);
                    }
                }
            }
        } else {
            TrackerLog.d("Store full. Not storing last event.");
        }
        TrackerLog.exit();
    }

    /**
     * Reads up to num rows, oldest _id first, without deleting them; the _id of each row is
     * carried in the result so the caller can delete it later.
     */
    public GreeEventLog[] retrieveEventlogs(int num) {
        TrackerLog.enter();
        // Note: the limit MUST be formatted as a locale-agnostic string.

        List<GreeEventLog> events = new ArrayList<GreeEventLog>();

        Cursor cursor = null;
        try {
            SQLiteDatabase dbh = dbHelper.getReadableDatabase();
            // Integer.toString gives plain ASCII digits whatever the default locale, as the LIMIT
            // clause needs.
            cursor = dbh.query("eventlog", null, null , null, null, null, KEY_ID, Integer.toString(num));
            while (cursor.moveToNext()) {
                events.add(new GreeEventLog(
                        cursor.getLong(cursor.getColumnIndex(KEY_DATE)), cursor.getString(cursor.getColumnIndex(KEY_EVENT)),
                        cursor.getString(cursor.getColumnIndex(KEY_PARAM)), cursor.getInt(cursor.getColumnIndex(KEY_ID))));
            }
        } catch (SQLiteException e) {
            TrackerLog.e(e.getMessage());
            TrackerLog.exit();
            // Any SQLite failure yields an empty array rather than a partial list.
            return new GreeEventLog[] {};
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        TrackerLog.exit();
        return events.toArray(new GreeEventLog[events.size()]);
    }

    /**
     * Opens the database file and creates both tables the first time the file is created.
     */
    static class DataBaseHelper extends SQLiteOpenHelper {
        DataBaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
            TrackerLog.enter();
            TrackerLog.exit();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            TrackerLog.enter();
            db.execSQL(CREATE_EVENTLOG_TABLE);
            db.execSQL(CREATE_ADMANAGE_TABLE);
            TrackerLog.exit();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            TrackerLog.enter();
            TrackerLog.exit();
        }

        @Override
        @SuppressLint("NewApi")
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            TrackerLog.enter();
            // Only a lower new version is acted on, by delegating to onDowngrade; a higher version
            // keeps the existing tables untouched.
            if (oldVersion > newVersion) {
                onDowngrade(db, oldVersion, newVersion);
                return;
            }
            TrackerLog.exit();
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            TrackerLog.enter();
            // We do nothing
            TrackerLog.exit();
        }
    }
}
