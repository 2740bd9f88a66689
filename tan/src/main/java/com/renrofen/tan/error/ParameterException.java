package com.renrofen.tan.error;

import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.fault.Fault;
import com.renrofen.tan.fault.FaultInfo;

/**
 * The exception is thrown when some parameter is not valid, i.e. doesn't meet the supported values.
 */
public class ParameterException extends RuntimeException
{
	/**
	 * Starts a fault description that ends in a ParameterException with the given message.
	 */
	public static FaultInfo<ParameterException> from (String msg)
	{
		return Fault.from(ParameterException.class, msg);
	}

	/**
	 * Unchecked; the message and cause come from the description.
	 */
	public ParameterException (ExceptionDescription d)
	{
		super(d.getMessage(), d.getCause());
	}

	public ParameterException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
