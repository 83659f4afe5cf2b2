package net.talveren.android.tracker.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.talveren.android.tracker.utility.Preconditions;

/**
 * This is a small reflective container. It maps a type to an implementation class or to a ready
 * instance, and it creates singletons either eagerly or on demand.
 */
public final class Binder {

    private static final String CONSTRUCTOR_RULES = "Classes must have either one (and only one) constructor annotated with @Inject"
            + " or a zero-argument constructor that is not private.";
    private Map<Class<?>, Class<?>> classMap;
    private Map<Class<?>, Object> instances;
    private List<Class<?>> waitingList;

    private Binder() {
        this.classMap = new HashMap();
        this.instances = new HashMap();
        this.waitingList = new ArrayList();
    }

    private Object createInstance(Class<?> cls) {
        Constructor constructorOf = getConstructorOf(cls);
        if (constructorOf.isAnnotationPresent(Inject.class)) {
            // waitingList holds the classes currently being built. Meeting one of them again means
            // the dependencies form a cycle, for example A needs B and B needs A.
            if (this.waitingList.contains(cls)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Class cls2 : this.waitingList) {
                    stringBuilder.append(cls2.getCanonicalName()).append(" ");
                }
                throw new RuntimeException("Could not create instance of " + cls.getCanonicalName() + ", cause there're circle dependencies: "
                        + stringBuilder.toString());
            }
            this.waitingList.add(cls);
            try {
                Class[] parameterTypes = constructorOf.getParameterTypes();
                Object[] args = new Object[parameterTypes.length];
                for (int i = 0; i < parameterTypes.length; i++) {
                    args[i] = getOrCreateInstance(parameterTypes[i]);
                }
                Object newInstanceOf = newInstanceOf(constructorOf, args);
                return newInstanceOf;
            } finally {
                this.waitingList.remove(cls);
            }
        } else {
            return newInstanceOf(constructorOf, new Object[0]);
        }
    }

    private Constructor<?> getConstructorOf(Class<?> cls) {
        Constructor constructor = null;
        for (Constructor constructor2 : cls.getDeclaredConstructors()) {
            if (constructor2.isAnnotationPresent(Inject.class)) {
                if (constructor == null) {
                    constructor = constructor2;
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
            Constructor declaredConstructor = cls.getDeclaredConstructor(new Class[0]);
            if (!Modifier.isPrivate(declaredConstructor.getModifiers()) || Modifier.isPrivate(cls.getModifiers())) {
                return declaredConstructor;
            }
            throw new RuntimeException("Could not find a suitable constructor in " + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULES);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not find a suitable constructor in " + cls.getCanonicalName() + ". " + CONSTRUCTOR_RULES);
        }
    }

    /**
     * Each created instance is cached under the requested key type, so later lookups return the
     * same object.
     */
    private Object getOrCreateInstance(Class<?> cls) {
        Object obj = this.instances.get(cls);
        if (obj != null) {
            return obj;
        }
        Class cls2 = (Class) this.classMap.get(cls);
        if (cls2 == null) {
            throw new RuntimeException("Could not find implementation class for " + cls.getCanonicalName());
        }
        obj = createInstance(cls2);
        this.instances.put(cls, obj);
        return obj;
    }

    private Object newInstanceOf(Constructor<?> constructor, Object... objArr) {
        // The original accessibility flag is put back afterwards, so making the constructor
        // accessible lasts only for this one call.
        boolean isAccessible = constructor.isAccessible();
        try {
            if (!isAccessible) {
                constructor.setAccessible(true);
            }
            Object newInstance = constructor.newInstance(objArr);
            return newInstance;
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e);
        } catch (InstantiationException e2) {
            throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e2);
        } catch (IllegalAccessException e3) {
            throw new RuntimeException("Create new instance of " + constructor.getDeclaringClass().getCanonicalName() + " error", e3);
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
        this.classMap.put(cls, cls);
    }

    public <T> void bind(Class<T> cls, Class<? extends T> cls2) {
        Preconditions.checkNotNull(cls, "clz is required");
        Preconditions.checkNotNull(cls2, "impl is required");
        // The implementation must be assignable to the key type, or an IllegalArgumentException is
        // thrown.
        if (cls.isAssignableFrom(cls2)) {
            this.classMap.put(cls, cls2);
            return;
        }
        throw new IllegalArgumentException(cls.getCanonicalName() + " cannot assign from " + cls2.getCanonicalName());
    }

    public <T> void bind(Class<T> cls, T t) {
        Preconditions.checkNotNull(cls, "clz is required");
        Preconditions.checkNotNull(t, "instance is required");
        if (cls.isAssignableFrom(t.getClass())) {
            this.instances.put(cls, t);
            return;
        }
        throw new IllegalArgumentException(t + "is not a instance of " + cls.getCanonicalName());
    }

    /**
     * Every mapped class is created eagerly here unless an instance for it was already bound.
     * Instances made while resolving dependencies are reused through the cache.
     */
    public void finishBinding() {
        for (Map.Entry entry : this.classMap.entrySet()) {
            Class cls = (Class) entry.getKey();
            Class cls2 = (Class) entry.getValue();
            if (!this.instances.containsKey(cls)) {
                this.instances.put(cls, createInstance(cls2));
            }
        }
    }

    public Map<Class<?>, Object> getInstances() {
        return this.instances;
    }
}
