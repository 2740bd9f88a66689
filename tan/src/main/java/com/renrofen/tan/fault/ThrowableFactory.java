/*
 * Wraps the public (String, Throwable) constructor of a throwable type and invokes it
 * reflectively. One factory per type is kept in a static cache. The constructor is looked up and
 * checked once, when the factory is made. Later creations only call it and turn any reflective
 * failure into FaultCreationException.
 */
package com.renrofen.tan.fault;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * creates a new instance of {@link Throwable} type, cause, condition and stack-trace.
 *
 * @param <T> inner type
 */
/* pkg */
final class ThrowableFactory<T extends Throwable> {

    /**
     * Shared across all threads; every access goes through the synchronized from method.
     */
    private static Map<Class<?>, ThrowableFactory<?>> map = new HashMap<>();

    private Constructor<T> constructor;
    private Class<T> type;

    /**
     * retrieves a cached {@link ThrowableFactory} for the type.
     *
     * @param type    inner type
     * @param <T>     subtype of {@link Throwable}
     * @return a previously cached or new instance
     */
    @SuppressWarnings("unchecked")
    /* pkg */
    static synchronized <T extends Throwable> ThrowableFactory<T> from(Class<T> type) {
        ThrowableFactory<T> factory = (ThrowableFactory<T>) map.get(type);
        if (factory == null) {
            // If the constructor check throws, nothing is stored, so the next request for that
            // type tries again.
            factory = new ThrowableFactory<T>(type);
            map.put(type, factory);
        }
        return factory;
    }

    private ThrowableFactory(Class<T> clazz) {
        // checking if suitable super
        if (!Throwable.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("type does not extend Throwable");
        }
        // An abstract type can expose a matching constructor but can never be instantiated, so it
        // is refused here.
        if (Modifier.isAbstract(clazz.getModifiers())) {
            throw new IllegalArgumentException("type cannot be abstract type");
        }
        try {
            // Only a public constructor taking exactly (String, Throwable) qualifies; a type
            // offering just (String) is rejected.
            constructor = clazz.getConstructor(String.class, Throwable.class);
            type = clazz;
        } catch (NoSuchMethodException | SecurityException e) {
            throw new IllegalArgumentException("cannot fetch constructor", e);
        }
    }

    /**
     * delegates creation of inner instance to what is a constructor.
     *
     * @param message used to create the instance. never null.
     * @param cause   the cause of the condition. Can be null.
     * @return a new instance
     * @throws FaultCreationException a runtime exception thrown when the instance cannot be created.
     */
    /* pkg */
    T create(String message, Throwable cause) throws FaultCreationException {
        try {
            return constructor.newInstance(message, cause);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // InvocationTargetException covers a constructor that itself threw; the reflective
            // failure becomes the cause of the new exception.
            String text = String.format("failed to create an instance of %s - message '%s', cause '%s'",
                    type, message, cause);
            FaultCreationException x = new FaultCreationException(text, e);
            // The caller's intended cause is kept as suppressed so it is not lost when
            // construction fails.
            if (cause != null) {
                x.addSuppressed(cause);
            }
            throw x;
        }
    }
}
