/*
 * Builder whose throwable type is chosen at the end. Each build or raise resolves the cached
 * factory for that type and closes the builder.
 */
package com.renrofen.tan.fault;

/**
 * this builds a {@link Throwable} without knowing its type.
 *
 * @see FaultInfo
 */
public final class UntypedFaultInfo
        extends AbstractFaultInfo<UntypedFaultInfo> {

    /* pkg */
    UntypedFaultInfo(String condition) {
        super(condition);
    }

    /**
     * builds a Throwable of type and returns it.
     *
     * @param <T>  subtype of {@link Throwable}
     * @param type inner
     * @return throwable
     */
    public <T extends Throwable> T build(Class<T> type) {
        return create(ThrowableFactory.from(type));
    }

    /**
     * builds a Throwable of type and simply throws it.
     *
     * @param <T>  subtype of {@link Throwable}
     * @param type inner
     * @throws T type T of throwable
     */
    public <T extends Throwable> void raise(Class<T> type)
            throws T {
        // The throws T clause lets a checked type be thrown without a wrapper; this method never
        // returns normally.
        throw create(ThrowableFactory.from(type));
    }
}
