/*
 * Records app, session, ad and purchase events, keeps them in a persistent event store and hands
 * batches to a network dispatcher on a repeating schedule. Public methods check input on the
 * caller's thread, build a JSON object or map, and post the work to one background HandlerThread.
 * Storing events, changing the report period and dispatching therefore run one after another on
 * that thread. Setup is queued before other work by initialize, startSession and showInterstitial,
 * and the flag it sets keeps it from running twice. Interstitial ads are shown and closed on the
 * UI thread, while their ad request runs on the background thread.
 */
package net.talveren.android.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.android.tracker.core.Injector;
import net.talveren.android.tracker.storage.LocalStorage;
import net.talveren.android.tracker.utility.GreeApiRequest;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;
import net.talveren.android.tracker.view.GreeAdListener;
import net.talveren.android.tracker.view.GreeAdView;
import net.talveren.android.tracker.view.InterstitialView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class that provides common functions among network communication,
 * storage, and ad management.<br>
 * Should stand above the other classes.
 */
public class GreeServiceTracker {
    /**
     * Application context set by initialize, or taken from the first activity passed to
     * startSession or showInterstitial while still null; those two methods never replace it once
     * set.
     */
    private Context mCallerContext = null;
    /**
     * Last activity passed to startSession or showInterstitial; supplies the "where" value stored
     * with each event and the UI thread used for interstitial work.
     */
    private Activity mCallerActivity = null;

    /**
     * Records whether InnerTracker accepted the consumer key, so configureConsumerKey calls it
     * again only after a false result.
     */
    private volatile boolean mInnerInitialized = false;

    /**
     * Session start and end times from Util.getCurrentUnixtime; startSession sets the start, and
     * stopSession sets the end and reports both.
     */
    private long mStartTime = 0 ;
    private long mEndTime = 0;

    /**
     * Created when the class loads; getInstance recreates it only if this field is null.
     */
    private static GreeServiceTracker mTracker = new GreeServiceTracker();

    /**
     * Package-visible and also replaceable through setInterstitial; stopInterstitial sets it back
     * to null once the view is closed.
     */
    InterstitialView mInterstitialView;

    private GreeEventStore mPersistEventStore;
    private Handler mSdkCoreHandler;
    /**
     * In seconds: requestNextDispatch multiplies the period by 1000 for postDelayed, so 60 means a
     * one-minute delay. dispatch raises any smaller period to this value.
     */
    private final int DEFAULT_REPORT_PERIOD = 60;
    /**
     * Delay in seconds between dispatch runs; 0 means run as soon as possible, and a negative
     * value schedules nothing. It starts at 0 because the constructor does not assign it.
     */
    private int mReportPeriod;
    private Dispatcher mNetworkDispatcher;
    /**
     * True from handing a batch to the dispatcher until dispatchFinished clears it on the core
     * thread. While it is set, dispatch sends nothing and setDispatcher refuses to swap
     * dispatchers.
     */
    private boolean mDispatcherIsBusy;
    /**
     * Seconds used by stopSession, so the session event goes out about 6 seconds later; that
     * dispatch run then resets the period to 60.
     */
    private static final int DELAY_TIME_TO_SEND_SESSION = 6;

    /**
     * Set by configureConsumerKey and checked in each setup runnable so the setup runs once.
     */
    private volatile boolean mSdkIsInitialized = false;
    /**
     * True between a session_start and the following session_stop; a second startSession in that
     * time stores an "already started" event instead of a new start.
     */
    private volatile boolean mTrackingSession = false;

    /**
     * One shared Runnable, so that removeCallbacks in cancelPendingDispatches can drop every
     * pending scheduled dispatch by identity.
     */
    private Runnable mRunnerForNetworkDispatcher;

    /**
     * Implements every activity lifecycle callback with an empty body, so a registered instance
     * takes no action on any lifecycle change.
     */
    @SuppressWarnings("unused")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) private static class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

    }

    /**
     * Receives results from the active Dispatcher; a new instance is passed to init each time a
     * dispatcher is configured or replaced.
     */
    final class DispatcherCallbacks implements Dispatcher.Callbacks {

        @Override
        public void eventlogDispatched(int[] ids) {
            TrackerLog.enter();

            // Deletes the sent rows by id on whichever thread the dispatcher calls from. Events
            // are removed only after the dispatcher reports them sent and otherwise stay stored
            // for a later batch.
            if(mPersistEventStore != null){
                mPersistEventStore.deleteEventlogs(ids);
            }

            TrackerLog.exit();
        }

        @Override
        public void dispatchFinished() {
            TrackerLog.enter();

            // The busy flag is cleared by posting to the core thread rather than directly, so the
            // write happens on the same thread as the dispatch that set it.
            if (mSdkCoreHandler != null) {
                mSdkCoreHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TrackerLog.enter();
                        getInstance().dispatchFinished();
                        TrackerLog.exit();
                    }

                });
            }

            TrackerLog.exit();
        }

    }

    /**
     * Private so that callers go through getInstance; the handler, store and dispatcher stay null
     * until setup runs on the core thread.
     */
    private GreeServiceTracker() {
        TrackerLog.enter();

        mInnerInitialized = false;

        /**
         * Entity to execute sending eventlogs of networkDispatcher
         */
        mRunnerForNetworkDispatcher = new Runnable() {

            @Override
            public void run() {
                dispatch();
            }

        };

        mSdkIsInitialized = false;
        mTrackingSession = false;

        TrackerLog.exit();
    }

    /**
     * Cancel events sending entity
     */
    private void cancelPendingDispatches() {
        TrackerLog.enter();

        // Without a handler nothing can have been scheduled, so there is nothing to cancel.
        if (mSdkCoreHandler != null) {
            mSdkCoreHandler.removeCallbacks(mRunnerForNetworkDispatcher);
        }

        TrackerLog.exit();
    }

    /**
     * Runs on the core thread. It rejects a null context or empty key with IllegalStateException
     * and creates the event store and the NetworkDispatcher only the first time. On every call it
     * re-inits the dispatcher with fresh callbacks and clears the busy flag. mSdkIsInitialized
     * becomes true even when InnerTracker returns false; that result only makes the next call
     * retry the InnerTracker step.
     */
    private void configureConsumerKey(Context context, String consumerKey) {
        TrackerLog.enter();

        if (context == null || TextUtils.isEmpty(consumerKey)) {
            throw new IllegalStateException("Null Application or consumerKey is not allowed.");
        }

        if (mPersistEventStore == null) {
            mPersistEventStore = new PersistEventStore(context);
        }

        if (!mInnerInitialized) {
            // Passes mCallerContext rather than the context argument; every caller shown passes
            // mCallerContext as that argument, so both are the same object.
            mInnerInitialized = InnerTracker.configureConsumerKey(mCallerContext, consumerKey);
        }

        if (mNetworkDispatcher == null) {
            mNetworkDispatcher = new NetworkDispatcher();
        }

        Dispatcher.Callbacks callbacks = new DispatcherCallbacks();
        mNetworkDispatcher.init(callbacks);
        mDispatcherIsBusy = false;
        mSdkIsInitialized = true;

        TrackerLog.exit();
    }

    /**
     * Dispatch logged events to collaborative server if possible
     */
    private boolean dispatch() {
        TrackerLog.enter();

        // Returns true when the store held events and this run reached the send branch, even if no
        // dispatcher was set; the busy, offline and empty cases return false.
        boolean dispatched = false;

        /* If report period is under 60 seconds, reset report period to 60 seconds. */
        if (mReportPeriod < DEFAULT_REPORT_PERIOD) {
            // setDispatchPeriod also schedules the next run. Example: after setDispatchPeriod(0)
            // posts an immediate run, this call finds 0 < 60, stores 60 and posts the runner again
            // with a 60000 ms delay.
            setDispatchPeriod(DEFAULT_REPORT_PERIOD);
        }

        // When the period was already at least 60, these requestNextDispatch calls are what keep
        // the periodic runs going; a busy dispatcher or missing network defers the attempt by one
        // period.
        if (mDispatcherIsBusy) {
            requestNextDispatch();
        } else if (!Util.isNetworkConnected(getContext())) {
            requestNextDispatch();
        } else if (mPersistEventStore != null && mPersistEventStore.getNumStoredEvents() != 0) {
            /* Get access for building JSON entity */
            GreeEventLog[] eventlogs = mPersistEventStore.retrieveEventlogs(50);

            /* Send event logs */
            if (mNetworkDispatcher != null) {
                // Sends at most 50 events per run; the rest wait for later runs, and sent events
                // are removed only through eventlogDispatched.
                mNetworkDispatcher.dispatchEvents(eventlogs);
                // Marked busy after the handoff, so a run that fires before dispatchFinished sends
                // nothing new.
                mDispatcherIsBusy = true;
                /* re-schedule next dispatch */
                requestNextDispatch();
            }
            dispatched = true;
        }

        TrackerLog.exit();

        return dispatched;
    }

    /**
     * Generate birth date string
     * 
     * @param year
     *            : birth year
     * @param month
     *            : birth month
     * @param day
     *            : birth day
     * @return Make birth date string of yyyy-MM-dd format
     */
    private String generateBirth(String year, String month, String day) {
        TrackerLog.enter();

        String birthday = null;

        // Only the case where all three parts are empty counts as no birthday and gives null. Any
        // other mix is joined and must match the pattern, or InvalidParameterException is thrown.
        // Example: "1990", "05", "07" gives "1990-05-07", while "1990", "5", "07" gives
        // "1990-5-07", which fails the two-digit month.
        if (TextUtils.isEmpty(year) && TextUtils.isEmpty(month) && TextUtils.isEmpty(day)) {
            TrackerLog.e("No birthday info");
            TrackerLog.exit();
        } else {
            birthday = year + "-" + month + "-" + day;
            /* check string format */
            Pattern p = Pattern.compile("^[1-9][0-9]{3}-[0-1][0-9]-[0-3][0-9]$");
            // The pattern checks shape and the leading digit of each part only: year 1000 to 9999,
            // month first digit 0 or 1, day first digit 0 to 3. Values such as month 19 still
            // match.
            Matcher m = p.matcher(birthday);
            if (!m.matches()) {
                TrackerLog.e("invalid birthday format");
                TrackerLog.exit();
                throw new InvalidParameterException();
            } else {
                TrackerLog.exit();
            }
        }

        return birthday;
    }

    /**
     * Get consumer key
     * 
     * @return Read consumer key from local storage
     */
    private String getConsumerKey() {
        LocalStorage storage = getLocalStorage();
        // When storage holds no consumer_key entry, the empty default makes configureConsumerKey
        // throw IllegalStateException inside the setup runnable on the core thread.
        return storage.getString("consumer_key", "");
    }

    /**
     * Not synchronized; the static initializer has already set the field, so the null branch runs
     * only if the field has been cleared.
     */
    public static GreeServiceTracker getInstance() {
        TrackerLog.enter();
        if (mTracker == null) {
            mTracker = new GreeServiceTracker();
        }
        return mTracker;
    }

    /**
     * Looks the storage up through Injector on each call rather than holding a reference.
     */
    private static LocalStorage getLocalStorage() {
        return Injector.getInstance(LocalStorage.class);
    }

    /**
     * Initialize internal components
     * 
     * @param context
     *            : caller context
     */
    private void initializeInternal(final Context context) {
        TrackerLog.enter();

        // Uses mCallerContext, not the context parameter; every caller shown passes
        // mCallerContext, so both are the same.
        InnerTracker.initialize(mCallerContext);

        TrackerLog.exit();
    }

    /**
     * Requires the core handler to exist, because mSdkCoreHandler is used without a null check.
     * The url map is filled here and handed to the core thread, where storeLogEvent also adds the
     * "where" entry to it.
     */
    private void logPageView(final String pageUrl) {

        TrackerLog.enter();

        if (pageUrl == null) {
            throw new IllegalArgumentException("pageUrl cannot be null");
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("url", pageUrl);

        mSdkCoreHandler.post(new Runnable() {

            @Override
            public void run() {
                TrackerLog.enter();
                storeLogEvent("page_view", params);
                TrackerLog.exit();
            }

        });

        TrackerLog.exit();
    }

    /**
     * Starts one background thread and its Handler on the first call; later calls reuse them.
     * getLooper blocks until the new thread has its Looper, so the Handler is ready when this
     * returns. This class never quits the thread.
     */
    private void prepareCoreHandler() {
        if(mSdkCoreHandler == null){
            HandlerThread sdkCoreThread = new HandlerThread("GreeServiceTracker");
            sdkCoreThread.start();
            mSdkCoreHandler = new Handler(sdkCoreThread.getLooper());
        }
    }

    /**
     * Set schedule for next dispatching
     */
    private void requestNextDispatch() {
        TrackerLog.enter();

        // Example: period 0 posts the runner for immediate execution, period 60 posts it with a
        // 60000 ms delay, and a negative period posts nothing, which ends the cycle until
        // setDispatchPeriod is called again.
        if (mReportPeriod == 0) {
            /* the case that mReportPeriod is 0 or not set */
            if (mSdkCoreHandler != null) {
                mSdkCoreHandler.post(mRunnerForNetworkDispatcher);
            }
            TrackerLog.exit();
        } else if (mReportPeriod < 0) {
            /* the case that mReportPeriod is negative */
            TrackerLog.exit();
        } else {
            /* the case that mReportPeriod is positive */
            if (mSdkCoreHandler != null) {
                // The multiplication is done in int, so a period above about 2147483 seconds would
                // overflow before the delay is passed.
                mSdkCoreHandler.postDelayed(mRunnerForNetworkDispatcher, mReportPeriod * 1000);
            }

            TrackerLog.exit();
        }
    }

    /**
     * Set birth date string
     * 
     * @param birthday
     *            : birth date string
     */
    private void setBirthday(String birthday) {
        TrackerLog.enter();
        InnerTracker.setBirthday(birthday);
        TrackerLog.exit();
    }

    /**
     * Set dispatch interval
     * 
     * @param reportPeriod
     *            : calling interval for sending event logs
     */
    private void setDispatchPeriod(int reportPeriod) {
        TrackerLog.enter();

        // Runs on the core thread. Pending runs are cancelled only when the old period was
        // positive; when the old period was 0 or below, any run queued earlier stays and the new
        // one is added. Example: a log call changes 60 to 0, so the delayed run is removed and one
        // immediate run is posted.
        int oldPeriod = mReportPeriod;
        mReportPeriod = reportPeriod;

        if (oldPeriod <= 0) {
            /* when period isn't set or period is equal to 0 */
            requestNextDispatch();
        } else {
            /* when period is  equal or more than 1 */
            cancelPendingDispatches();
            requestNextDispatch();
        }

        TrackerLog.exit(String.valueOf(reportPeriod));
    }

    /**
     * Set gender
     * 
     * @param gender
     */
    private void setGender(int gender) {
        TrackerLog.enter();
        InnerTracker.setGender(gender);
        TrackerLog.exit();
    }

    /**
     * Runs on the UI thread from showInterstitial. It returns false without starting anything when
     * the view is busy; otherwise it either shows a view that needs no new load or arranges a
     * fresh load.
     */
    private boolean startInterstitial() {

        TrackerLog.enter();
        // The existing view is reused only when it reports no new load is needed. Then it is shown
        // only if it is idle and its state is STATUS_FORCE_CLOSED.
        if (mInterstitialView != null && !mInterstitialView.shouldLoadNewInterstitial()) {
            /* If the view is showing, loading or in an error state,
             * another ad is in progress, so do not start the interstitial.
             */
            if (mInterstitialView.isShowing() || mInterstitialView.isLoading()
                    || (mInterstitialView.getState() != InterstitialView.STATUS_FORCE_CLOSED)) {
                return false;
            }

            mInterstitialView.show();
            TrackerLog.exit();
        } else {
            // A view created here is hosted by getActivity, the last caller activity.
            if (mInterstitialView == null) {
                mInterstitialView = new InterstitialView(getActivity());
            }

            if (mInterstitialView.isLoading() || mInterstitialView.isShowing()) {
                return false;
            }

            // The listener is attached only when the view has none. A view supplied through
            // setInterstitial with its own listener keeps it, so showing after load then depends
            // on that listener.
            if (mInterstitialView.getAdListener() == null) {
                mInterstitialView.setAdListener(new GreeAdListener() {

                    @Override
                    public void onLoadAdSuccess(GreeAdView adView) {
                        ((InterstitialView) adView).show();
                    }

                    @Override
                    public void onLoadAdFail(GreeAdView adView, GreeApiRequest.ErrorCode errorCode) {
                        // A failed load only logs; the view stays set, and the next
                        // startInterstitial decides through shouldLoadNewInterstitial whether to
                        // request again.
                        TrackerLog.d("Fail to load creative. Error:" + errorCode.toString());
                    }

                });
            }

            if (mSdkCoreHandler != null) {
                // The ad request runs on the core thread, and the show happens from the listener.
                // This method returns true before any ad has loaded. A dismiss before the request
                // runs leaves no view to request for.
                mSdkCoreHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        GreeApiRequest greeApiRequest = new GreeApiRequest();
                        // Reads the field into a local once, so a close that nulls
                        // mInterstitialView between the check and the call cannot cause a
                        // NullPointerException here.
                        InterstitialView interstitialView = mInterstitialView;
                        if (interstitialView != null) {
                            interstitialView.requestAdParam(greeApiRequest);
                        }
                    }

                });
            }
        }

        return true;
    }

    /**
     * Closes the current view and drops it, on the UI thread. Off the main thread, the close is
     * handed to the caller activity; if there is no caller activity, the view stays open and the
     * field keeps it.
     */
    private void stopInterstitial() {

        TrackerLog.enter();
        if (mInterstitialView != null) {
            if (mInterstitialView.isShowing()) {
                mInterstitialView.isAnimationEnabled(false);
            }
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                if (mInterstitialView != null) {
                    /* When Thread is main, close the view */
                    mInterstitialView.close();
                    mInterstitialView = null;
                }
            } else {
                if (mCallerActivity != null) {
                    // The field is checked again inside the runnable because another close may
                    // have cleared it before this runs.
                    mCallerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TrackerLog.enter();
                            if (mInterstitialView != null) {
                                mInterstitialView.close();
                                mInterstitialView = null;
                            }
                            TrackerLog.exit();
                        }
                    });
                }
            }
        }
        TrackerLog.exit();
    }

    /**
     * Runs on the core thread, so the timestamp is taken when the queued task runs, not when the
     * public method was called. Adds a "where" entry joining package name and the activity's local
     * class name, e.g. package a.b with class ui.Main gives "a.b.ui.Main", writing into the
     * caller's map. Null params get a fresh map holding only that entry. Nothing is stored while
     * the event store is null.
     */
    private void storeLogEvent(String eventKind, Map<String, String> params){
        TrackerLog.enter();

        final long time = Util.getCurrentUnixtime();

        if(params != null){
            if(mCallerActivity != null){
                params.put("where", mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName());
            }

            if (mPersistEventStore != null) {
                mPersistEventStore.putEventlog(time, eventKind, params);
            }

        }else{
            final Map<String, String> dummyParams = new HashMap<String, String>();

            if(mCallerActivity != null){
                dummyParams.put("where", mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName());
            }

            if (mPersistEventStore != null) {
                mPersistEventStore.putEventlog(time, eventKind, dummyParams);
            }
        }

        TrackerLog.exit();
    }

    /**
     * Same rules as the map version, for events built as JSON; put overwrites any "where" key
     * already in the object.
     */
    private void storeLogEvent(String eventKind, JSONObject jo){
        TrackerLog.enter();

        final long time = Util.getCurrentUnixtime();

        if(jo != null){
            try {

                if(mCallerActivity != null){
                    jo.put("where", mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName());
                }

            } catch (JSONException e) {
                /* never come here */
            }

            if (mPersistEventStore != null) {
                mPersistEventStore.putEventlog(time, eventKind, jo);
            }

        }else{
            final JSONObject dummyJo = new JSONObject();

            try {

                if(mCallerActivity != null){
                    dummyJo.put("where", mCallerActivity.getPackageName() + "." + mCallerActivity.getLocalClassName());
                }

            } catch (JSONException e) {
                /* never come here */
            }

            if (mPersistEventStore != null) {
                mPersistEventStore.putEventlog(time, eventKind, dummyJo);
            }
        }

        TrackerLog.exit();
    }

    /**
     * Close the interstitial if one exists.
     */
    public void dismissInterstitial() {
        TrackerLog.enter();
        stopInterstitial();
        TrackerLog.exit();
    }

    /**
     * Called by {@link DispatcherCallbacks} when a dispatch has finished
     */
    void dispatchFinished() {
        TrackerLog.enter();
        // Reached only through the runnable that DispatcherCallbacks posts, so this write happens
        // on the core thread.
        mDispatcherIsBusy = false;
        TrackerLog.exit();
    }

    /**
     * Force dispatch in an accelerated period.
     * @param isAppStart
     *  true is This is caused by app start.
     *  false if this is  not caused by app start.
     */
    public void forceSend(final boolean isAppStart){
        // Does nothing when no setup path has created the handler yet. Period 0 cancels pending
        // runs if the old period was positive and posts an immediate dispatch, after which
        // dispatch restores the 60 second cycle.
        TrackerLog.enter();

        if(mSdkCoreHandler != null){
            mSdkCoreHandler.post(new Runnable(){
                @Override
                public void run() {
                    TrackerLog.enter();

                    // The app_start event is stored before the period change, so the immediate
                    // dispatch that follows on the same thread can include it.
                    if(isAppStart){
                        storeLogEvent("app_start", (Map<String, String>)null);
                    }
                    setDispatchPeriod(0);

                    TrackerLog.exit();
                }
            });
        }

        TrackerLog.exit();
    }

    /**
     * Get the activity in use for tracking
     * 
     * @return the activity
     */
    public Activity getActivity() {
        // Reads through the singleton field rather than this; both refer to the same object unless
        // getInstance has replaced it.
        TrackerLog.enter();
        return mTracker.mCallerActivity;
    }

    /**
     * Get the context in use for tracking
     * 
     * @return the context
     */
    public Context getContext() {
        TrackerLog.enter();
        return mTracker.mCallerContext;
    }

    Dispatcher getDispatcher() {
        TrackerLog.enter();
        return mNetworkDispatcher;
    }

    /**
     * Get the in-use interstitial view
     * 
     * @return the {@link net.talveren.android.tracker.view.InterstitialView}
     */
    public InterstitialView getInterstitial() {
        return mInterstitialView;
    }

    /**
     * Initialize Service Tracker instance.
     * This function must be called before the other function of Service Tracker is called.
     * 
     * @param application
     *            : application instance
     * @param consumerKey
     *            : described by the developer.
     */
    public void initialize(final Application application, final String consumerKey) {
        // Only the argument checks and the handler setup happen on the caller thread; setup and
        // the app_start event run later on the core thread, in queue order.
        TrackerLog.enter();

        if (application == null || TextUtils.isEmpty(consumerKey)) {
            throw new IllegalArgumentException("Null Application or consumerKey is not allowed");
        }

        // Keeps the application context rather than the Application itself, and overwrites any
        // context set earlier by startSession or showInterstitial.
        mCallerContext = application.getApplicationContext();

        prepareCoreHandler();

        mSdkCoreHandler.post(new Runnable() {
            @Override
            public void run() {
                TrackerLog.enter();

                // The key given here is used only for the first setup; a later initialize with a
                // different key stores app_start but does not reconfigure.
                if (!mSdkIsInitialized) {
                    initializeInternal(mCallerContext);
                    configureConsumerKey(mCallerContext, consumerKey);
                    /* mSdkIsInitialized is changed to true at configureConsumerKey() */
                }

                storeLogEvent("app_start", (Map<String, String>)null);
                // Schedules an immediate dispatch so the app_start event is sent without waiting a
                // full period.
                setDispatchPeriod(0);

                TrackerLog.exit();
            }
        });

        TrackerLog.exit();
    }

    /**
     * Returns true once the event is queued, before it is stored. Any id equal to -1 rejects the
     * call with no event, and positions are not checked. Example: logClick(3, 7, 12, 100, 40)
     * queues a click with those five fields.
     */
    public boolean logClick(int campaignId, int adAreaId, int creativeId, int xPosition, int yPosition){
        TrackerLog.enter();

        boolean isSucceeded = false;

        if(campaignId != -1 && adAreaId != -1 && creativeId !=-1) {

            final JSONObject jo = new JSONObject();

            try {
                jo.put("campaign_id", campaignId);
                jo.put("ad_area_id", adAreaId);
                jo.put("creative_id", creativeId);
                jo.put("click_position_x", xPosition);
                jo.put("click_position_y", yPosition);

                // Checked after the JSON is built; before any setup path has run, the call returns
                // false and nothing is queued.
                if(mSdkCoreHandler == null){
                    TrackerLog.e("handler is null");
                    return isSucceeded;
                }
                mSdkCoreHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TrackerLog.enter();

                        storeLogEvent("click", jo);
                        // Clicks are pushed out through an immediate dispatch rather than waiting
                        // for the periodic run.
                        setDispatchPeriod(0);
                    }

                });
            } catch (JSONException e) {
                TrackerLog.e("invalid input params exist. : " + e.getMessage());
                return isSucceeded;
            }

            TrackerLog.exit();
            isSucceeded = true;
        }else {
            TrackerLog.e("all input prams cannot be null");
        }

        return isSucceeded;
    }

    /**
     * Log custom events
     * 
     * @param event
     *            : event type
     * @param params
     *            : event details
     * @return true : success, false : failure
     */
    public boolean logEvent(String event, Map<String, String> params) {
        TrackerLog.enter();

        boolean isSucceeded = true;

        // A null or empty name still produces a queued event with an empty name, but the method
        // returns false.
        if (event == null || event.equals("")) {
            isSucceeded = false;
            TrackerLog.e("event cannot be null");
        }

        final JSONObject jo = new JSONObject();

        try {
            if (isSucceeded) {
                jo.put("name", event);
            } else {
                jo.put("name", "");
            }

            // Null or empty params leave out the "params" key instead of storing an empty object.
            // Example: event "level_up" with {"level":"5"} becomes
            // {"name":"level_up","params":{"level":"5"}}.
            if (params != null && !params.isEmpty()) {
                jo.put("params", new JSONObject(params));
            }

        } catch (JSONException e) {
            TrackerLog.e("invalid data format. : " + e.getMessage());
            isSucceeded = false;
            return isSucceeded;
        }

        if(mSdkCoreHandler == null){
            TrackerLog.e("handler is null");
            isSucceeded = false;
        }else {
            mSdkCoreHandler.post(new Runnable() {

                @Override
                public void run() {
                    TrackerLog.enter();

                    storeLogEvent("custom", jo);
                    setDispatchPeriod(0);
                    TrackerLog.exit();
                }

            });
        }

        TrackerLog.exit();

        return isSucceeded;
    }

    /**
     * Same checks and return rules as logClick, without click positions.
     */
    public boolean logImpression(int campaignId, int adAreaId, int creativeId){
        TrackerLog.enter();

        boolean isSucceeded = false;

        if(campaignId != -1 && adAreaId != -1 && creativeId !=-1) {

            final JSONObject jo = new JSONObject();

            try {
                jo.put("campaign_id", campaignId);
                jo.put("ad_area_id", adAreaId);
                jo.put("creative_id", creativeId);

                if(mSdkCoreHandler == null){
                    TrackerLog.e("handler is null");
                    return isSucceeded;
                }
                mSdkCoreHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TrackerLog.enter();

                        storeLogEvent("impression", jo);
                        setDispatchPeriod(0);
                        TrackerLog.exit();
                    }

                });
            } catch (JSONException e) {
                TrackerLog.e("invalid input params exist. : " + e.getMessage());
                return isSucceeded;
            }

            TrackerLog.exit();
            isSucceeded = true;
        }else {
            TrackerLog.e("all input prams cannot be null");
        }

        return isSucceeded;
    }

    /**
     * Log history of payment with JSON string input
     * 
     * @param purchaseStr
     *            : item's result purchased
     * @param detailsStr
     *            : item's detail informartion
     * @return true : success, false : failure
     */
    public boolean logPayment(String purchaseStr, String detailsStr) {
        TrackerLog.enter();

        boolean isSucceeded = true;

        // Either string alone is enough, and each adds only its own fields; with details only,
        // there is no product_id or status.
        if(purchaseStr == null && detailsStr == null){
            TrackerLog.e("one of the input string must not be null.");
            isSucceeded = false;
        }else{
            try {
                final JSONObject jo = new JSONObject();

                if (purchaseStr != null) {
                    // The purchase JSON must hold productId, orderId and an integer purchaseState.
                    // A missing key throws JSONException, and the method returns false with
                    // nothing queued.
                    JSONObject result = new JSONObject(purchaseStr);
                    jo.put("product_id", result.getString("productId"));
                    jo.put("transaction_id", result.getString("orderId"));
                    jo.put("status", result.getInt("purchaseState"));
                }

                if (detailsStr != null) {
                    JSONObject details = new JSONObject(detailsStr);
                    // The details JSON must hold title and price; a missing key takes the same
                    // JSONException path.
                    jo.put("product_title", details.getString("title"));

                    String priceText = details.getString("price");

                    // This keeps only digits and separators. A comma before the last one or two
                    // digits is the decimal mark, so "1,50" gives 1.50 and "1.299,00" 1299.00;
                    // other commas group thousands, so "$1,299.00" gives 1299.00. A price with no
                    // digits throws NumberFormatException, which this method does not catch.
                    String priceDigits = priceText.replaceAll("[^0-9\\.,]", "");
                    if (priceDigits.matches(".*,[0-9]{1,2}")) {
                        priceDigits = priceDigits.replace(".", "").replace(',', '.');
                    }
                    double price = Double.parseDouble(priceDigits.replace(",", ""));

                    // The characters left without digits, separators and spaces serve as the
                    // currency symbol, so "$1,299.00" and "$ 1.99" give "$".
                    String priceLocale = priceText.replaceAll("[0-9\\.,\\s\\p{Zs}]", "");
                    Locale[] locales = Locale.getAvailableLocales();
                    // Three symbols map straight to codes: yen to JPY, dollar to USD and euro to
                    // EUR. A "$" from any dollar currency therefore becomes USD.
                    if (priceLocale.equals("\u00A5")) {
                        //yen
                        jo.put("price_locale", "JPY");
                    } else if (priceLocale.equals("$")) {
                        //dollar
                        jo.put("price_locale", "USD");
                    } else if (priceLocale.equals("\u20AC")) {
                        //euro
                        jo.put("price_locale", "EUR");
                    } else if (!priceLocale.isEmpty()) {
                        // This scans every available locale for a currency whose symbol starts
                        // with the leftover text. The first match wins, so an ambiguous symbol
                        // maps to whichever locale comes first. When there is no symbol or
                        // nothing matches, price_locale is omitted.
                        for(int i = 0; i < locales.length; i++){
                            Currency currency;

                            try {
                                currency = Currency.getInstance(locales[i]);

                                // Compares three forms of each currency's symbol: the symbol in
                                // the default locale, the symbol in that locale, and that symbol
                                // after Util.convertTwoBytesToSingleByte.
                                String symbol = Util.convertTwoBytesToSingleByte(currency.getSymbol(locales[i]));
                                if (	currency.getSymbol().startsWith(priceLocale) ||
                                        currency.getSymbol(locales[i]).startsWith(priceLocale) ||
                                        symbol.startsWith(priceLocale)) {

                                    TrackerLog.d(priceLocale);
                                    String currencyCode = currency.getCurrencyCode();
                                    TrackerLog.d(currencyCode);
                                    jo.put("price_locale", currencyCode);
                                    break;
                                }
                            } catch (IllegalArgumentException e) {
                                //It can occur at Currency.getInstance in the case input value is flawed.
                            }
                        }
                    }
                    // The price is stored even when no currency code was found.
                    jo.put("price", price);
                }

                // All parsing happens on the caller thread; only storing and dispatching are
                // queued.
                if(mSdkCoreHandler == null){
                    TrackerLog.e("handler is null");
                    isSucceeded = false;
                    return isSucceeded;
                }

                mSdkCoreHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TrackerLog.enter();

                        storeLogEvent("payment", jo);
                        setDispatchPeriod(0);
                        TrackerLog.exit();
                    }

                });

            } catch (JSONException e) {
                TrackerLog.e("input string isn't json format. : " + e.getMessage());
                isSucceeded = false;
                return isSucceeded;
            }

            TrackerLog.exit();
        }

        return isSucceeded;
    }

    /**
     * Log history of payment with individual input
     * 
     * @param productId
     *            : ID of purchased item
     * @param productTitle
     *            : title of purchased item
     * @param price
     *            : price of purchased item
     * @param locale
     *            : currency code (ISO-4217 format)
     * @param hasReceipt
     *            : show whether the item has its receipt
     *            (not used now)
     * @param transactionId
     *            : ID of purchasing transaction
     * @param status
     *            : status of purchased item
     * @return true : success, false : failure
     */
    public boolean logPayment(String productId, String productTitle, double price, String locale, int hasReceipt, String transactionId, int status) {
        TrackerLog.enter();

        boolean isSucceeded = true;

        // transactionId may be null without failing. If productId, productTitle or locale is null,
        // the result is false, but the event is still queued with an empty string for each missing
        // value.
        if (productId == null || productTitle == null || locale == null) {
            TrackerLog.e("one of the input string must not be null.");
            isSucceeded = false;
        }

        try {
            final JSONObject jo = new JSONObject();

            if (productId != null) {
                jo.put("product_id", productId);
            } else {
                jo.put("product_id", "");
            }

            if (transactionId != null) {
                jo.put("transaction_id", transactionId);
            } else {
                jo.put("transaction_id", "");
            }

            jo.put("status", status);

            if (productTitle != null) {
                jo.put("product_title", productTitle);
            } else {
                jo.put("product_title", "");
            }

            if (locale != null) {
                jo.put("price_locale", locale);
            } else {
                jo.put("price_locale", "");
            }

            // The price is stored as given, with no sign check; JSONObject.put rejects NaN and
            // infinity with JSONException, which returns false.
            jo.put("price", price);

            if(mSdkCoreHandler == null){
                TrackerLog.e("hndler is null");
                isSucceeded = false;
            }else{

                mSdkCoreHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        TrackerLog.enter();

                        storeLogEvent("payment", jo);
                        setDispatchPeriod(0);
                        TrackerLog.exit();
                    }

                });
            }

        } catch (JSONException e) {
            TrackerLog.e("input string isn't json format. : " + e.getMessage());
            isSucceeded = false;
            return isSucceeded;
        }

        TrackerLog.exit();

        return isSucceeded;
    }

    /**
     * Call {@link net.talveren.android.tracker.view.InterstitialView#close()} if the interstitial is shown
     * 
     * @return true if the interstitial was closed, false otherwise
     */
    public boolean onBackPressed() {
        // Closes the view without clearing mInterstitialView, unlike stopInterstitial, so the next
        // startInterstitial may reuse it, depending on shouldLoadNewInterstitial.
        boolean handled = false;
        if (mInterstitialView != null && mInterstitialView.isShowing()) {
            mInterstitialView.close();
            handled = true;
        }
        return handled;
    }

    /**
     * Enqueue tasks which you hope to run on Service Tracker thread.
     * 
     * @param runnable
     *            : tasks to be run
     * @return false means that failure to register tasks
     */
    public boolean runOnServiceTrackerThread(Runnable runnable){
        // Returns false until a setup path has created the handler; after that, the task runs in
        // order with the tracker's own queued work.
        if(mSdkCoreHandler == null){
            return false;
        }
        mSdkCoreHandler.post(runnable);
        return true;
    }

    /**
     * Replace the dispatcher unless a dispatch is in progress
     * 
     * @param dispatcher
     *            : Dispatcher object
     * @return false if the current dispatcher is busy
     */
    public boolean setDispatcher(Dispatcher dispatcher) {
        // Runs on the caller thread and reads the busy flag set on the core thread. A null
        // dispatcher fails with NullPointerException at init, after the old one has already been
        // stopped and replaced.
        TrackerLog.enter();
        if (mDispatcherIsBusy) {
            TrackerLog.exit();
            return false;
        }
        if (mNetworkDispatcher != null) {
            mNetworkDispatcher.stop();
        }
        mNetworkDispatcher = dispatcher;
        mNetworkDispatcher.init(new DispatcherCallbacks());
        TrackerLog.exit();
        return true;
    }

    /**
     * Replaces the current view without closing the old one; null clears it.
     */
    public void setInterstitial(InterstitialView view) {
        this.mInterstitialView = view;
    }

    /**
     * Set user ID
     * 
     * @param userId
     *            : set user ID
     * @return true : success, false : failure
     */
    public boolean setUserId(String userId) {
        TrackerLog.enter();

        boolean isSucceeded = true;

        // Same rule as logEvent: an empty id is still queued as a login event with an empty
        // user_id, and the method returns false.
        if (userId == null || userId.equals("")) {
            isSucceeded = false;
            TrackerLog.e("Empty ID.");
        }

        final JSONObject jo = new JSONObject();
        try {
            if (isSucceeded) {
                jo.put("user_id", userId);
            } else {
                jo.put("user_id", "");
            }
        } catch (JSONException e) {
            TrackerLog.e("Illegal ID format : " + e.getMessage());
            isSucceeded = false;
        }

        if(mSdkCoreHandler == null){
            TrackerLog.e("handler is null");
            isSucceeded = false;
        }else{
            mSdkCoreHandler.post(new Runnable(){

                @Override
                public void run() {
                    TrackerLog.enter();

                    storeLogEvent("login", jo);
                    setDispatchPeriod(0);
                    TrackerLog.exit();
                }

            });
        }

        TrackerLog.exit();

        return isSucceeded;
    }

    /**
     * Set gender and birthday
     * 
     * @param year
     *            : birth year
     * @param month
     *            : birth month
     * @param day
     *            : birth day
     * @param gender
     *            : gender
     * @return true : success, false : failure
     */
    public boolean setUserProfile(String year, String month, String day, int gender) {
        TrackerLog.enter();

        boolean isSucceeded = true;
        final JSONObject jo = new JSONObject();
        String birth = null;

        /* Birth date processing */
        try {
            // Example: "1985", "11", "03" gives "1985-11-03". All three empty gives null and an
            // empty birthday with no failure; a partial or malformed date gives an empty birthday
            // and a false result.
            birth = generateBirth(year, month, day);

        } catch (InvalidParameterException e) {
            TrackerLog.e("invalid birthday format");
            isSucceeded = false;
        }
        if (birth != null) {
            try {
                jo.put("birthday", birth);
            } catch (JSONException e) {

                TrackerLog.d("Birthday illegal : " + e.getMessage());
            }
            // setBirthday and setGender run at once on the caller thread, while the JSON event is
            // stored later on the core thread.
            setBirthday(birth);
        } else {
            try {
                jo.put("birthday", "");
            } catch (JSONException e) {

                TrackerLog.d("Birthday illegal2 : " + e.getMessage());
            }
        }

        /* Gender processing */
        if (gender == 1 || gender == 2 || gender == 0 || gender == 9) {
        } else {
            // Accepted genders are 0, 1, 2 and 9; any other value makes the result false but is
            // still stored and passed to setGender.
            TrackerLog.e("unassigned gender value");
            isSucceeded = false;
        }

        try {
            jo.put("gender", gender);

        } catch (JSONException e) {
            TrackerLog.d("gender illegal : " + e.getMessage());
        }
        setGender(gender);

        /* Localization processing */
        String languageCountry = null;
        try {
            jo.put("language", Locale.getDefault().getLanguage());
            // Locale.toString joins language and country with an underscore, e.g. "ja_JP"; the
            // catch builds a hyphenated form only for the log.
            languageCountry = Locale.getDefault().toString();
            jo.put("locale", languageCountry);
        } catch (JSONException e) {
            languageCountry = Locale.getDefault().getLanguage() + "-"
                    + Locale.getDefault().getCountry();
            TrackerLog.d("gender locale : " + languageCountry);
        }

        if(mSdkCoreHandler == null){
            TrackerLog.e("handler is null");
            isSucceeded = false;
        }else{
            mSdkCoreHandler.post(new Runnable(){

                @Override
                public void run() {
                    TrackerLog.enter();
                    // No dispatch is scheduled here, so the segment_update event waits for the
                    // next dispatch run.
                    storeLogEvent("segment_update", jo);
                    TrackerLog.exit();
                }

            });
        }

        TrackerLog.exit();
        return isSucceeded;
    }

    /**
     * Show an interstitial ad on the given activity
     * 
     * @param activity
     *            : This activity is used as caller activity for dispatching.
     */
    public void showInterstitial(Activity activity){
        TrackerLog.enter();

        if(activity == null){
            throw new IllegalArgumentException("Null Activity is not allowed");
        }

        if(mCallerContext == null){
            mCallerContext = activity.getApplicationContext();
        }

        // This activity hosts the interstitial and supplies the "where" value for later events
        // until another call replaces it.
        mCallerActivity = activity;

        prepareCoreHandler();

        // Setup and the show task are posted in that order on the same thread, so the setup runs
        // before the show task reads the state it creates.
        mSdkCoreHandler.post(new Runnable() {
            @Override
            public void run() {
                TrackerLog.enter();

                if (!mSdkIsInitialized) {
                    initializeInternal(mCallerContext);
                    // Uses the key saved in LocalStorage, because this path takes no key argument.
                    String consumerKey = getConsumerKey();
                    configureConsumerKey(mCallerContext, consumerKey);
                    /* mSdkIsInitialized is changed to true at configureConsumerKey() */
                }

                TrackerLog.exit();
            }
        });

        mSdkCoreHandler.post(new Runnable() {

            @Override
            public void run() {
                TrackerLog.enter();

                if(mCallerActivity == null){
                    TrackerLog.exit();
                    return;
                }

                // View work moves to the UI thread of the caller activity read when this task
                // runs, which may be a later activity than the one passed in.
                mCallerActivity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        TrackerLog.enter();

                        if(mInterstitialView == null){
                            mInterstitialView = new InterstitialView(mCallerActivity);
                        }else{
                            // A view that is loading or showing is left alone; startInterstitial
                            // would also return false in that case.
                            if(mInterstitialView.isLoading() || mInterstitialView.isShowing()){
                                TrackerLog.exit();
                                return;
                            }else{
                                TrackerLog.d("Show Interstitial Ad on the specific Activity");
                            }
                        }
                        startInterstitial();

                        TrackerLog.exit();
                    }
                });

                TrackerLog.exit();
            }
        });

        TrackerLog.exit();
    }

    /**
     * Marks a session start for the given activity. The posted task decides, through the event
     * store's interval check, whether the session is new or continues an earlier one. In each case
     * it stores a session_start whose info value names the case.
     */
    public void startSession(Activity activity) {
        TrackerLog.enter();

        if (activity == null) {
            throw new IllegalArgumentException("Null Activity is not allowed");
        }

        if (mCallerContext == null) {
            mCallerContext = activity.getApplicationContext();
        }

        mCallerActivity = activity;

        prepareCoreHandler();

        mSdkCoreHandler.post(new Runnable() {
            @Override
            public void run() {
                TrackerLog.enter();

                if (!mSdkIsInitialized) {
                    initializeInternal(mCallerContext);
                    String consumerKey = getConsumerKey();
                    configureConsumerKey(mCallerContext, consumerKey);
                    /* mSdkIsInitialized is changed to true at configureConsumerKey() */
                }

                TrackerLog.exit();
            }
        });

        mSdkCoreHandler.post(new Runnable() {

            @Override
            public void run() {
                TrackerLog.enter();

                Map<String, String> params = new HashMap<String, String>();

                // A repeated start leaves mStartTime unchanged, so the session reported on stop
                // still begins at the first start.
                if (mTrackingSession) {
                    TrackerLog.d("already started session tracking");
                    params.put("info", "already started");
                    storeLogEvent("session_start", params);
                    setDispatchPeriod(0);
                    TrackerLog.exit();
                } else {
                    TreeMap<String, Long> interval = new TreeMap<String, Long>();
                    // A true result starts a new session at the current time. On false, a
                    // start_time put into the map by the store is reused, so a short gap continues
                    // the earlier session.
                    if (mPersistEventStore != null
                            && mPersistEventStore.checkSessionInterval(interval))
                    {
                        mStartTime = Util.getCurrentUnixtime();
                        params.put("info", "enough interval");
                        storeLogEvent("session_start", params);
                        setDispatchPeriod(0);
                    }else if(interval.containsKey("start_time")){
                        long previousStartTime = mStartTime;
                        mStartTime = interval.get("start_time");
                        if(previousStartTime != mStartTime){
                            TrackerLog.d("mStartTime instance may be free : before = " + previousStartTime + ", current = " + mStartTime);
                        }
                        params.put("info", "short interval");
                        storeLogEvent("session_start", params);
                        setDispatchPeriod(0);
                    }else{
                        TrackerLog.e("It is invalied to check interval of sessions.");
                        // With no usable stored time, a fresh start time is taken so that
                        // stopSession still has a value to report.
                        mStartTime = Util.getCurrentUnixtime();
                        params.put("info", "invalid time stored");
                        storeLogEvent("session_start", params);
                        setDispatchPeriod(0);
                    }

                    // Set on the core thread when this task runs; stopSession checks the flag on
                    // the caller thread, so a stop called before this task has run does nothing.
                    mTrackingSession = true;

                    TrackerLog.exit();
                }
            }

        });

        TrackerLog.exit();
    }

    /**
     * Closes any interstitial. Only if a session is being tracked, it then queues a task that
     * stores session_stop, then a session event with start and end times, and schedules a dispatch
     * 6 seconds later.
     */
    public void stopSession() {
        TrackerLog.enter();

        dismissInterstitial();

        if(!mTrackingSession){
            TrackerLog.exit();
        }else{
            if(mSdkCoreHandler == null){
                TrackerLog.exit();
                return;
            }
            mSdkCoreHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrackerLog.enter();

                    // Store session_stop event
                    Map<String, String> params = new HashMap<String, String>();
                    storeLogEvent("session_stop", params);

                    mEndTime = Util.getCurrentUnixtime();

                    /* Store session event */
                    final JSONObject jo = new JSONObject();

                    // A missing or later start time is replaced by the end time, giving a
                    // zero-length session. Example: start 1000 with end 1300 is reported as is;
                    // start 0 with end 1300 is reported as 1300 to 1300.
                    if (mStartTime <= 0 || mStartTime > mEndTime) {
                        TrackerLog.e("invalid start time : mStartTime = " + mStartTime + ", mEndTime = " + mEndTime);
                        mStartTime = mEndTime;
                    }

                    try {
                        jo.put("start_time", mStartTime);
                        jo.put("end_time", mEndTime);
                    } catch (JSONException e) {
                        TrackerLog.e("strange time format");
                    }

                    storeLogEvent("session", jo);
                    // Uses a short positive delay rather than 0; when the old period was positive,
                    // pending runs are cancelled and one run is posted 6 seconds out.
                    setDispatchPeriod(DELAY_TIME_TO_SEND_SESSION);
                    // Cleared on the core thread after both events are stored, so the next
                    // startSession decides from the interval check whether it starts a new session
                    // or continues this one.
                    mTrackingSession = false;

                    TrackerLog.exit();
                }
            });

            TrackerLog.exit();
        }
    }
}
