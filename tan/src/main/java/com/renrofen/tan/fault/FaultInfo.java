/*
 * Builder whose throwable type and factory are fixed at creation, so build needs no argument and
 * returns that exact type.
 */
package com.renrofen.tan.fault;

/**
 * this is a builder of a {@link Throwable} of particular type
 *
 * @param <T> subtype of {@link Throwable} to build
 */
public final class FaultInfo<T extends Throwable> extends AbstractFaultInfo<FaultInfo<T>> {

	private ThrowableFactory<T> factory;

	/* pkg */
	FaultInfo(ThrowableFactory<T> factory, String condition) {
		super(condition);
		this.factory = factory;
	}

	/**
	 * builds the instance, no further changes will be possible.
	 *
	 * @return a new instance
	 */
	public T build() {
		// One-shot: a second build throws IllegalStateException because create has closed the
		// builder.
		return create(factory);
	}
}
