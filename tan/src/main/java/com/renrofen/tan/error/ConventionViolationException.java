package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.fault.Fault;
import com.renrofen.tan.fault.FaultInfo;

/**
 * The exception is thrown when some convention is violated. Usually, this indicates a bug that is
 * to be detected during testing and that indicates a violation of a pre- or postcondition.
 */
public class ConventionViolationException extends RuntimeException
{
	/**
	 * Starts a fault description whose thrown type is this class, carrying the given message.
	 */
	public static FaultInfo<ConventionViolationException> from (String msg)
	{
		return Fault.from(ConventionViolationException.class, msg);
	}

	/**
	 * Uses the message and cause taken from the description.
	 */
	public ConventionViolationException (ExceptionDescription d)
	{
		super(d.getMessage(), d.getCause());
	}

	public ConventionViolationException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
