package net.talveren.android.tracker;

/**
 * Sends stored events on; an app may hand in its own through GreeServiceTracker.setDispatcher.
 */
public interface Dispatcher {

    /**
     * dispatchFinished must follow every dispatchEvents, even a failed one; ids are the batch's
     * mDbId values.
     */
    interface Callbacks {
        /**
         * The events of these store rows have been delivered, and the rows may go.
         */
        void eventlogDispatched(int[] ids);

        /**
         * The batch that dispatchEvents was given is done with, delivered or not.
         */
        void dispatchFinished();
    }

    void init(Callbacks callbacks);

    void dispatchEvents(GreeEventLog[] eventlogs);

    void stop();
}
