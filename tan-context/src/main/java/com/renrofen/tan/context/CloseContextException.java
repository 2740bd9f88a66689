package com.renrofen.tan.context;

import com.renrofen.tan.explain.ExceptionDescription;

/**
 * Indicates that an error occurred during the closing of a
 * {@link IContext context} or of an object managed by this <code>Context</code>
 *
 */
public class CloseContextException extends ContextException
{
    /**
     * Creates a new <code>CloseContextException</code> instance from the given
     * description.
     * <p>
     * The thrown exception consists of the detail message of the given
     * description along with the cause <code>Throwable</code> of the description.
     *
     * @param description
     *            an exception description containing the detail message and cause
     *            <code>Throwable</code> to initialize this
     *            <code>CloseContextException</code> instance with.
     */
    public CloseContextException(ExceptionDescription description)
    {
        // Delegates to the ContextException constructor, so message and cause come from the
        // description alone. Callers can catch ContextException to handle close failures together
        // with open failures, and it stays unchecked, so close() needs no throws clause.
        super(description);
    }
}
