package net.talveren.android.tracker.utility;

import android.util.Log;

/**
 * Trace and error log of the library, written through android.util.Log. It needs nothing
 * initialised, so it may be called from static initialisers.
 */
public final class TrackerLog {

    private static final String TAG = "Tracker";

    private TrackerLog() {
    }

    /**
     * The method that called enter() or exit().
     */
    private static String caller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 3 assumes one enter or exit frame between caller() and the traced method. min
        // keeps a short stack from going out of bounds.
        StackTraceElement element = stack[Math.min(3, stack.length - 1)];
        return element.getClassName() + "." + element.getMethodName();
    }

    /**
     * The trace is verbose, and the stack is walked only when verbose logging is on for the tag.
     */
    public static void enter() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "enter " + caller());
        }
    }

    public static void exit() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "exit " + caller());
        }
    }

    public static void exit(String result) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "exit " + caller() + " : " + result);
        }
    }

    public static void d(String message) {
        // String.valueOf turns a null message, such as e.getMessage() may give, into "null", which
        // Log accepts.
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
