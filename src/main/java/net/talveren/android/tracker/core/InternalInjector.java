/*
 * Runs every module's configure against one new Binder, in the order given, then finishes the
 * binding. Later lookups and extra bindings go through that same Binder.
 */
package net.talveren.android.tracker.core;

/**
 * Holds the Binder that the modules configured, once its bindings are finished.
 */
final class InternalInjector {

    private final Binder binder;

    private InternalInjector(Binder binder) {
        this.binder = binder;
    }

    static InternalInjector createInjector(AbstractModule... modules) {
        Binder binder = Binder.startBinding();
        for (AbstractModule module : modules) {
            module.configure(binder);
        }
        binder.finishBinding();
        return new InternalInjector(binder);
    }

    @SuppressWarnings("unchecked")
    void bind(Class<?> cls, Object obj) {
        binder.bind((Class<Object>) cls, obj);
    }

    <T> T getInstance(Class<T> cls) {
        // The lookup is by the exact Class key. When nothing is bound under cls, the map gives
        // null and cast passes that null through.
        return cls.cast(binder.getInstances().get(cls));
    }
}
