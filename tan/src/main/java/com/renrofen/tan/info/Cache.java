/*
 * Memoizing base class: get builds each key's value once through create and keeps the result. A
 * failure is remembered per key, so later gets for that key fail at once with the same cause and
 * create is never retried.
 */
package com.renrofen.tan.info;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * information caching base class.
 *
 * @param <K> key used
 * @param <V> cache item
 */
/* pkg */ abstract class Cache<K, V> {

    Map<K, Throwable> err;
    Map<K, V> map;

    Cache() {
        err = new ConcurrentHashMap<>();
        map = new ConcurrentHashMap<>();
    }

    /**
     * creates the cache item for the key; failures are cached by {@link #get(Object)}.
     *
     * @param key to create cache object
     * @return new cache item
     */
    abstract V create(K key) throws Throwable;

    synchronized Map<K, Throwable> err() {
        return Collections.unmodifiableMap(err);
    }

    synchronized V get(K key) throws ConventionViolationException {
        // Errors are checked first, so a key that once failed never reaches create again.
        Throwable throwable = err.get(key);
        if (throwable != null) {
            throw new ConventionViolationException(Explain.cause(throwable).msg("could not create object against '%s'", key));
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        try {
            V value = create(key);
            map.put(key, value);
            return value;
        } catch (Throwable e) {
            err.put(key, e);
            throw new ConventionViolationException(Explain.cause(e).msg("could not create object against '%s'", key));
        }
    }

    /**
     * Read-only views over the live maps, so they reflect entries added later.
     */
    synchronized Map<K, V> map() {
        return Collections.unmodifiableMap(map);
    }
}
