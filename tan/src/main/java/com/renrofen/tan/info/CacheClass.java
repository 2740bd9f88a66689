/*
 * Cache building one DataClass per DataInterface, calling generate before storing, so only
 * validated classes are cached.
 */
package com.renrofen.tan.info;

/* pkg */ class CacheClass
        extends Cache<DataInterface, DataClass> {

    /**
     * {@inheritDoc}
     */
    @Override
    DataClass create(DataInterface typeInfo) throws Throwable {
        DataClass classInfo = new DataClass(typeInfo);
        classInfo.generate();
        return classInfo;
    }
}
