/*
 * Base for binding modules: configure(Binder) stores the binder and then runs the subclass's
 * configure(), whose bind calls all forward to that stored binder.
 */
package net.talveren.android.tracker.core;

public abstract class AbstractModule {

    private Binder binder;

    protected void bind(Class<?> cls) {
        this.binder.bind(cls);
    }

    protected <T> void bind(Class<T> cls, Class<? extends T> impl) {
        this.binder.bind(cls, impl);
    }

    protected <T> void bind(Class<T> cls, T instance) {
        this.binder.bind(cls, instance);
    }

    protected abstract void configure();

    public final synchronized void configure(Binder binder) {
        this.binder = binder;
        configure();
    }
}
