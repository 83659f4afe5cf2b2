/*
 * Exercises the small dependency injector. Injector.init binds the Context and a LocalStorage
 * backed by the "Gree" preferences. A Binder filled by an AbstractModule builds classes through
 * their @Inject constructors, driven here in the order startBinding, configure, finishBinding. The
 * failure cases check the error messages for a dependency cycle, a constructor parameter with no
 * binding, and an implementation not assignable to its type.
 */
package net.talveren.android.tracker.core;

import android.content.Context;

import net.talveren.android.tracker.storage.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class InjectorTest {

    static class Engine {
    }

    static class Car {
        /**
         * Set by the injected constructor, so a test can check which Engine instance was passed
         * in.
         */
        final Engine engine;

        @Inject
        Car(Engine engine) {
            this.engine = engine;
        }
    }

    /**
     * Chicken and Egg each need the other, the cycle the binder has to detect.
     */
    static class Chicken {
        @Inject
        Chicken(Egg egg) {
        }
    }

    static class Egg {
        @Inject
        Egg(Chicken chicken) {
        }
    }

    private static Binder bind(AbstractModule module) {
        Binder binder = Binder.startBinding();
        // In the failure cases, any of these calls may throw; assertFails catches the exception
        // and checks its message.
        module.configure(binder);
        binder.finishBinding();
        return binder;
    }

    @Test
    public void injectorBuildsLocalStorageOnTheContext() {
        Context context = RuntimeEnvironment.getApplication();
        Injector.init(context);

        LocalStorage storage = Injector.getInstance(LocalStorage.class);
        assertNotNull(storage);
        // Writing through the injected storage and reading the preferences shows that one backs
        // the other.
        storage.putString("k", "v");
        assertEquals("v", context.getSharedPreferences("Gree", Context.MODE_PRIVATE).getString("k", null));
        // The Context given to init is bound as itself.
        assertSame(context, Injector.getInstance(Context.class));
    }

    @Test
    public void injectConstructorGetsTheBoundInstances() {
        final Engine engine = new Engine();
        Binder binder = bind(new AbstractModule() {
            @Override
            protected void configure() {
                // Binds a ready instance, so Car must receive exactly this object and not a new
                // Engine.
                bind(Engine.class, engine);
                bind(Car.class);
            }
        });
        assertSame(engine, ((Car) binder.getInstances().get(Car.class)).engine);
    }

    @Test
    public void cyclesUnboundTypesAndUnassignableBindingsFail() {
        assertFails("circle dependencies", new AbstractModule() {
            @Override
            protected void configure() {
                bind(Chicken.class);
                bind(Egg.class);
            }
        });
        // Car's constructor needs an Engine, but nothing binds one.
        assertFails("Could not find implementation class for " + Engine.class.getCanonicalName(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(Car.class);
            }
        });
        assertFails("cannot assign from", new AbstractModule() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            protected void configure() {
                // The raw Class lets Engine pass as a Car implementation at compile time, so the
                // binder must catch it at run time.
                Class engine = Engine.class;
                bind(Car.class, (Class<? extends Car>) engine);
            }
        });
    }

    private static void assertFails(String message, AbstractModule module) {
        // Only a RuntimeException whose message contains the expected text passes. fail throws an
        // AssertionError, which is an Error, so the catch does not swallow it.
        try {
            bind(module);
            fail("bound: " + message);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
