/*
 * Cache that creates one bare DataAttribute per attribute name, bound to the class given at
 * construction.
 */
package com.renrofen.tan.info;

/* pkg */ class CacheAttribute extends Cache<String, DataAttribute> {

    Class<?> clazz;

    CacheAttribute(Class<?> clazz) {
        super();
        this.clazz = clazz;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    DataAttribute create(String key) throws Throwable {
        return new DataAttribute(clazz, key);
    }
}
