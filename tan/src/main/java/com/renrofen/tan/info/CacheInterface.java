/*
 * Cache building one DataInterface per class; it passes itself in and runs analyse before storing.
 */
package com.renrofen.tan.info;

/* pkg */ class CacheInterface
        extends Cache<Class<?>, DataInterface> {

    @Override
    DataInterface create(Class<?> key) throws Throwable {
        DataInterface asmTypeInfo = new DataInterface(this, key);
        asmTypeInfo.analyse();
        return asmTypeInfo;
    }
}
