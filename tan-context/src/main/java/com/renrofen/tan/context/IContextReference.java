package com.renrofen.tan.context;

import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.DuplicateObjectException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.renrofen.tan.error.UnknownObjectException;

/**
 * Reference to an <code>IContext</code> instance.
 * <p>
 * Holding just an <code>IContextReference</code>, the release of the referenced object
 * may be controlled before the cooperating context is being closed.
 *
 * @param <C>
 *            the class of the referenced object, subclass of <code>IContext</code>
 */
public interface IContextReference<C extends IContext>
{
    /**
     * Ensures that the referenced <code>IContext</code> instance is opened
     * and records its existence
     *
     * @param context
     *            the new <code>IContext</code> instance to be held
     *
     * @throws AlreadyOpenedException
     *             thrown if the given <code>IContext</code> instance already had
     *             been opened when beeing set
     * @throws AlreadyClosedException
     * @throws OpenContextException
     * @throws DuplicateObjectException
     *             thrown if this <code>IContextReference</code> instance is not empty
     */
    public void set(final C context)
                    throws AlreadyOpenedException,
                    AlreadyClosedException,
                    OpenContextException,
                    DuplicateObjectException;


    /**
     * Returns the referenced <code>IContext</code> instance, throwing an exception
     * if the reference is currently empty
     *
     * @return the referenced <code>IContext</code> instance
     *
     * @throws UnknownObjectException
     *             thrown if this <code>IContextReference</code> instance does not hold
     *             a reference
     */
    public C get() throws UnknownObjectException;


    /**
     * Checks whether no <code>IContext</code> instance is held
     *
     * @return <code>true</code> if this <code>IContextReference</code> holds
     *         no reference, <code>false</code> otherwise.
     */
    public boolean isEmpty();


    /**
     * Ensures that after returning the referenced <code>IContext</code> instance is closed
     * and that the reference is released
     *
     * @throws NotYetOpenedException
     * @throws AlreadyClosedException
     * @throws CloseContextException
     * @throws UnknownObjectException
     */
    public void clear()
                    throws NotYetOpenedException,
                    AlreadyClosedException,
                    CloseContextException,
                    UnknownObjectException;


    /**
     * Clears the reference if an <code>IContext</code> instance is present
     *
     * @throws NotYetOpenedException
     * @throws AlreadyClosedException
     * @throws CloseContextException
     * @throws UnknownObjectException
     */
    public void clearIfPreset()
                    throws NotYetOpenedException,
                    AlreadyClosedException,
                    CloseContextException,
                    UnknownObjectException;

}
