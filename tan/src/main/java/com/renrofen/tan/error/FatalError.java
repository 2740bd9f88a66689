/*
 * Defines an Error for unrecoverable failures, built from a message and cause, from an
 * ExceptionDescription, or via Fault.from.
 */
package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.fault.Fault;
import com.renrofen.tan.fault.FaultInfo;

/**
 * The Error is thrown when an unrecoverable error occurred.
 */
public class FatalError extends Error
{
	public static FaultInfo<FatalError> from (String msg)
	{
		return Fault.from(FatalError.class, msg);
	}

	/**
	 * Takes both the message and the cause from the description.
	 */
	public FatalError (ExceptionDescription d)
	{
		super(d.getMessage(), d.getCause());
	}

	public FatalError (String s, Throwable t)
	{
		super(s, t);
	}
}
