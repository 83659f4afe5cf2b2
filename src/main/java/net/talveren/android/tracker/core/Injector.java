/*
 * Static access point to one internal injector built from a CoreModule for the given context. init
 * must run before bind or getInstance, which both delegate to it, and calling init again replaces
 * the injector.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.utility.Preconditions;

public final class Injector {

    private static volatile InternalInjector internalInjector;
    private static final String TAG = "Injector";

    public static void bind(Class<?> cls, Object obj) {
        internalInjector.bind(cls, obj);
    }

    public static <T> T getInstance(Class<T> cls) {
        return internalInjector.getInstance(cls);
    }

    public static synchronized void init(Context context) {
        Preconditions.checkNotNull(context, "Context is null");
        internalInjector = InternalInjector.createInjector(new CoreModule(context));
    }
}
