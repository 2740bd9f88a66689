package com.renrofen.tan.context;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * Indicates that an error occurred during the opening of a
 * {@link IContext context} or of an object managed by this <code>Context</code>
 *
 */
public class OpenContextException extends ContextException
{
    /**
     * Creates a new <code>OpenContextException</code> instance from the given
     * description.
     * <p>
     * The thrown exception consists of the detail message of the given
     * description along with the cause <code>Throwable</code> of the description.
     *
     * @param description
     *            an exception description containing the detail message and cause
     *            <code>Throwable</code> to initialize this
     *            <code>OpenContextException</code> instance with.
     */
    public OpenContextException(ExceptionDescription description)
    {
        // Passes the description to ContextException, which copies its message and cause. Being a
        // ContextException, this is also what IMonitor.postOpen receives, and open(IMonitor)
        // rethrows it unchanged once the monitor has been notified.
        super(description);
    }
}
