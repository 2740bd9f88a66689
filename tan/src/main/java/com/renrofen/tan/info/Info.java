package com.renrofen.tan.info;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of every data interface; each one must extend this directly or through exactly one chain of
 * single parents.
 */
public interface Info {

	/**
	 * to convert a mutable data object to an immutable instance this method
	 * needs to be invoked, once seal() is done the object can never be unsealed
	 */
	void seal();

	/**
	 * default null value will be picked up, however if the field is used by
	 * bean-implemented method, then the method will not be invoked
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Irrelevant {
	}

	/**
	 * Marks an attribute accessor as optional; read at runtime through reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Optional {
	}
}
