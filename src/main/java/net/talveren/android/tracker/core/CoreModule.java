package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.storage.LocalStorage;

/**
 * Binds the application context and the local storage built on it.
 */
class CoreModule extends AbstractModule {

    private final Context context;

    CoreModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(Context.class, context);
        // Bound by class alone, so the Binder builds it through its @Inject constructor, given the
        // Context above.
        bind(LocalStorage.class);
    }
}
