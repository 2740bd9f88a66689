package com.renrofen.tan.error;

/**
 * A callback that runs on exceptions.
 */
public interface FaultOnInvocationListener
{
	/**
	 * Receives the fault's class, its message and the underlying cause.
	 */
	void fault (Class<?> faultType, String message, Throwable cause);
}
