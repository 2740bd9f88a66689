/*
 * Static entry points that validate the arguments and start a fault builder. The typed form fixes
 * the throwable type up front and resolves its cached factory immediately, so a type without a
 * suitable constructor fails here. The untyped form picks the type only at build or raise.
 */
package com.renrofen.tan.fault;

/**
 * help for throwing faults.
 *
 * <pre>
 * <code>
 * throw Fault.from(IllegalStateException.class, "bad state").msg("a %s b", a).cause(e).build();
 * Fault.from("bad state").msg("a %s b", a).raise(IllegalStateException.class);
 * </code>
 * </pre>
 *
 * @see Throwable
 */
public final class Fault {

	/**
	 * pre-enlists a type of {@link Throwable} and template it has to take to build later.
	 *
	 * @param <T>       Subtype of {@link Throwable}
	 * @param type      of the instance to build
	 * @param condition template
	 * @return an instance for chaining
	 */
	public static <T extends Throwable> FaultInfo<T> from(Class<T> type, String condition) {
		if (type == null) {
			throw new IllegalArgumentException("type cannot be null");
		}
		if (condition == null) {
			throw new IllegalArgumentException("condition cannot be null");
		}
		// Throws IllegalArgumentException for an abstract type or for one lacking a public
		// (String, Throwable) constructor.
		ThrowableFactory<T> factory = ThrowableFactory.from(type);
		return new FaultInfo<T>(factory, condition);
	}

	/**
	 * initializes a builder with the template.
	 *
	 * @param condition text & template to build the message
	 * @return a builder
	 */
	public static UntypedFaultInfo from(String condition) {
		if (condition == null) {
			throw new IllegalArgumentException("condition cannot be null");
		}
		return new UntypedFaultInfo(condition);
	}

	private Fault() {
	}
}
