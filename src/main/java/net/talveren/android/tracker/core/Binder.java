/*
 * Builds one object per bound key by reflection, as a small dependency injector. Callers obtain a
 * Binder from startBinding, register keys with the bind overloads, then call finishBinding, which
 * builds every key that is still missing an instance. Constructor parameters of @Inject
 * constructors are resolved recursively through getOrCreateInstance, which caches each result in
 * instances, so a dependency is built once and shared. A waiting list of classes under
 * construction turns dependency cycles into an exception instead of endless recursion.
 * getInstances then exposes the resulting key-to-object map.
 */
package net.talveren.android.tracker.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.utility.Preconditions;

public final class Binder {

    private static final String CONSTRUCTOR_RULES = "Classes must have either one (and only one) constructor annotated with @Inject"
            + " or a zero-argument constructor that is not private.";
    /**
     * Key to the class to construct for it; a key bound with bind(Class) maps to itself.
     */
    private Map<Class<?>, Class<?>> classMap;
    /**
     * One object per key, filled by bind(cls, instance), by getOrCreateInstance while resolving
     * constructor parameters, and by finishBinding; a key present here is not constructed again.
     */
    private Map<Class<?>, Object> instances;
    private List<Class<?>> waitingList;

    private Binder() {
        this.classMap = new HashMap<Class<?>, Class<?>>();
        this.instances = new HashMap<Class<?>, Object>();
        this.waitingList = new ArrayList<Class<?>>();
    }

    private Object createInstance(Class<?> cls) {
        Constructor<?> constructor = getConstructorOf(cls);
        if (constructor.isAnnotationPresent(Inject.class)) {
            if (this.waitingList.contains(cls)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Class<?> waiting : this.waitingList) {
                    stringBuilder.append(waiting.getCanonicalName()).append(" ");
                }
                throw new RuntimeException("Could not create instance of " + cls.getCanonicalName() + ", cause there're circle dependencies: "
                        + stringBuilder.toString());
            }
            this.waitingList.add(cls);
            try {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                Object[] args = new Object[parameterTypes.length];
                for (int i = 0; i < parameterTypes.length; i++) {
                    args[i] = getOrCreateInstance(parameterTypes[i]);
                }
                return newInstanceOf(constructor, args);
            } finally {
                this.waitingList.remove(cls);
            }
        } else {
            return newInstanceOf(constructor);
        }
    }

    private Constructor<?> getConstructorOf(Class<?> cls) {
        Constructor<?> constructor = null;
        for (Constructor<?> candidate : cls.getDeclaredConstructors()) {
            if (candidate.isAnnotationPresent(Inject.class)) {
                if (constructor == null) {
                    constructor = candidate;
                } else {
                    throw new RuntimeException("More than one constructor annotated with @Inject in " + cls.getCanonicalName() + ". "
                            + CONSTRUCTOR_RULES);
                }
            }
        }
        if (constructor != null) {
            return constructor;
        }
        try {
            Constructor<?> declaredConstructor = cls.getDeclaredConstructor();
            // A private zero-argument constructor is still accepted when the class itself is
            // private.
            if (!Modifier.isPrivate(declaredConstructor.getModifiers()) || Modifier.isPrivate(cls.getModifiers())) {
                return declaredConstructor;
            }
            throw new RuntimeException("Could not find a suitable constructor in " + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULES);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not find a suitable constructor in " + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULES);
        }
    }

    /**
     * A key bound to a ready instance is returned directly; otherwise the key must be in classMap,
     * and the new object is cached under the key, not under the implementation class.
     */
    private Object getOrCreateInstance(Class<?> cls) {
        Object instance = this.instances.get(cls);
        if (instance != null) {
            return instance;
        }
        Class<?> impl = this.classMap.get(cls);
        if (impl == null) {
            throw new RuntimeException("Could not find implementation class for " + cls.getCanonicalName());
        }
        instance = createInstance(impl);
        this.instances.put(cls, instance);
        return instance;
    }

    /**
     * The accessible flag is switched on only for the call and restored in finally; the three
     * checked reflection exceptions all become RuntimeException with the original as cause.
     */
    private Object newInstanceOf(Constructor<?> constructor, Object... args) {
        boolean isAccessible = constructor.isAccessible();
        try {
            if (!isAccessible) {
                constructor.setAccessible(true);
            }
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } finally {
            if (!isAccessible) {
                constructor.setAccessible(false);
            }
        }
    }

    public static Binder startBinding() {
        return new Binder();
    }

    public void bind(Class<?> cls) {
        Preconditions.checkNotNull(cls, "cls is required");
        if (cls.isInterface()) {
            throw new IllegalArgumentException("Could not directly bind to interface");
        }
        // Interfaces are rejected because they have no constructor to call.
        this.classMap.put(cls, cls);
    }

    public <T> void bind(Class<T> cls, Class<? extends T> impl) {
        Preconditions.checkNotNull(cls, "clz is required");
        Preconditions.checkNotNull(impl, "impl is required");
        if (cls.isAssignableFrom(impl)) {
            this.classMap.put(cls, impl);
            return;
        }
        throw new IllegalArgumentException(cls.getCanonicalName() + " cannot assign from " + impl.getCanonicalName());
    }

    /**
     * The instance is stored as is; because finishBinding iterates only classMap, this key is
     * never constructed.
     */
    public <T> void bind(Class<T> cls, T instance) {
        Preconditions.checkNotNull(cls, "clz is required");
        Preconditions.checkNotNull(instance, "instance is required");
        if (cls.isAssignableFrom(instance.getClass())) {
            this.instances.put(cls, instance);
            return;
        }
        throw new IllegalArgumentException(instance + "is not a instance of " + cls.getCanonicalName());
    }

    public void finishBinding() {
        for (Map.Entry<Class<?>, Class<?>> entry : this.classMap.entrySet()) {
            Class<?> cls = entry.getKey();
            Class<?> impl = entry.getValue();
            if (!this.instances.containsKey(cls)) {
                this.instances.put(cls, createInstance(impl));
            }
        }
    }

    /**
     * Returns the live map held by this Binder, not a copy.
     */
    public Map<Class<?>, Object> getInstances() {
        return this.instances;
    }
}
