/*
 * Null checks that return their argument, so they can sit inside expressions. checkArgument
 * reports null as IllegalArgumentException instead of NullPointerException.
 */
package net.talveren.android.tracker.utility;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    public static <T> T checkArgument(T obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }
}
