/*
 * Cache building one DataInterface per class; it passes itself in and runs analyse before storing.
 */
package com.renrofen.tan.info;

/* pkg */ class CacheInterface
        extends Cache<Class<?>, DataInterface> {

    @Override
    DataInterface create(Class<?> key) throws Throwable {
        DataInterface typeInfo = new DataInterface(this, key);
        typeInfo.analyse();
        return typeInfo;
    }
}
