package com.renrofen.tan.context;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * Parent of all unchecked <code>Exception</code>s that may be thrown during
 * the execution of methods in a {@link IContext context}
 *
 */
public class ContextException extends RuntimeException
{
    
    /**
     * Creates a new <code>ContextException</code> instance from the given
     * description.
     * <p>
     * The thrown exception consists of the detail message of the given
     * description along with the cause <code>Throwable</code> of the description.
     *
     * @param description
     *            an exception description containing the detail message and cause
     *            <code>Throwable</code> to initialize this
     *            <code>ContextException</code> instance with.
     */
    public ContextException(ExceptionDescription description)
    {
        // The message and cause are read once here and not kept, so later changes to the
        // description do not reach this exception. A null description fails with a
        // NullPointerException before the superclass constructor runs.
        super(description.getMessage(), description.getCause());
    }
}
