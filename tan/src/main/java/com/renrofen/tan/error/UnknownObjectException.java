/*
 * Defines an unchecked exception for objects that are not found, constructed directly or from an
 * ExceptionDescription.
 */
package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.fault.Fault;
import com.renrofen.tan.fault.FaultInfo;

/**
 * The exception is thrown when some object is not found.
 */
public class UnknownObjectException extends RuntimeException
{
	/**
	 * Returns Fault.from's FaultInfo for this class and message, not an exception instance.
	 */
	public static FaultInfo<UnknownObjectException> from (String msg)
	{
		return Fault.from(UnknownObjectException.class, msg);
	}

	public UnknownObjectException (ExceptionDescription d)
	{
		super(d.getMessage(), d.getCause());
	}

	public UnknownObjectException (String s, Throwable t)
	{
		super(s, t);
	}
}
