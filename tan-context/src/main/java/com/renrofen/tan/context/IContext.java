package com.renrofen.tan.context;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.NotYetClosedException;
import com.renrofen.tan.error.NotYetOpenedException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface representing a client-defined context of cooperating Java Beans
 */
public interface IContext extends AutoCloseable
{
    /**
     * Enumeration of states of an <code>IContext</code> instance
     */
    public enum State
    {
        /**
         * The state of an otherwise opened <code>IContext</code> instance
         */
        ACTIVE,

        /**
         * The state of an <code>IContext</code> during its closing
         */
        CLOSING,

        /**
         * The state of an <code>IContext</code> during its opening
         */
        OPENING,

        /**
         * The state of an <code>IContext</code> after its closing
         */
        POST_CLOSE,

        /**
         * The state of an <code>IContext</code> before its opening
         */
        PRE_OPEN
    }

    /**
     * Internally installed listener interface to catch <code>IContext</code>
     * monitoring events
     */
    public interface IMonitor
    {
        /**
         * Invoked before a root context is opened
         */
        void preGlobalOpen();


        /**
         * Invoked before the context is opened
         */
        void preOpen();


        /**
         * Invoked after a context was opened
         *
         * @param exception
         *            an optional exception thrown in case of aborting the
         *            opening process.
         *            The caught exception is rethrown by the
         *            {@link IContext#open(IMonitor)} method
         */
        void postOpen(OpenContextException exception);


        /**
         * Invoked just before a context is closed
         */
        void preClose();


        /**
         * Invoked after a context was closed. In case of an already existing
         * exception, the rethrowing of the given parameter is postponed.
         *
         * @param exception
         *            a possible error or exception. This <code>Throwable</code>
         *            instance will be &quot;safely rethrown&quot; by the
         *            {@link IContext#close()} method
         */
        void postClose(CloseContextException exception);


        /**
         * Invoked after a root context was closed. In case of an already
         * existing exception or error, the rethrowing of the given parameter
         * is postponed.
         *
         * @param exception
         *            a possible {@link ContextException} or a possible error
         *            thrown during the subsequent release of notified objects.
         *            This <code>Throwable</code> instance will be
         *            &quot;safely rethrown&quot; by the
         *            {@link IContext#close()} method
         */
        void postGlobalClose(ContextException exception);
    }


    /**
     * Registers and returns the passed <code>ContextField</code> to this context
     *
     * @param <E>
     *            the type of referenced objects
     * @param field
     *            the <code>IContextField</code> object to be adopted by this
     *            context
     */
    <E> IContextField<E> newField(final IContextField.FieldInfo<E> field);


    /**
     * Creates and registers a new {@link IContextReference reference}
     * which maintains a reference of type <code>E</code>
     *
     * @param <E>
     *            the type of the referenced context
     * @return the newly created and registered
     *         <code>ContextReference</code>
     */
    <E extends IContext> IContextReference<E> newRef();


    /**
     * Creates and registers a new list which
     * may contain only objects of type <code>E</code>
     *
     * @param <E>
     *            the type of contained objects
     *
     * @return the newly created and registered list
     */
    <E extends IContext> List<E> newList();


    /**
     * Creates and registers a new set which
     * may contain only objects of type <code>E</code>
     *
     * @param <E>
     *            the type of contained objects
     *
     * @return the newly created and registered set
     */
    <E extends IContext> Set<E> newSet();


    /**
     * Creates and registers a new map which
     * may contain only keys of type <code>K</code> and values of
     * type <code>E</code>
     *
     * @param <K>
     *            the type of contained keys
     * @param <E>
     *            the type of contained values
     * @return the newly created and registered map
     */
    <K, E extends IContext> Map<K, E> newMap();


    /**
     * Acquires a lock in the specified mode and returns the corresponding
     * {@link IClosableLock.ILock} instance which must be closed to release
     * the acquired lock.
     *
     * @param containedState
     *            the state to be expected for the contained item
     * @param exclusive
     *            whether an exclusive lock is to be acquired
     * @return the <code>IClosableLock.ILock instance</code> associated with
     *         this call. Release it with {@link IClosableLock.ILock#close()}
     * @throws NotYetOpenedException
     *             this exception indicates that the actual state is
     *             <code>State.PRE_OPEN</code>
     * @throws AlreadyOpenedException
     *             this exception indicates that the actual state is
     *             <code>State.ACTIVE</code>
     * @throws NotYetClosedException
     *             this exception indicates that the actual state is
     *             <code>State.CLOSING</code> or
     *             <code>State.PRE_OPEN</code>
     * @throws AlreadyClosedException
     *             this exception indicates that the actual state is
     *             <code>State.POST_CLOSE</code>
     */
    IClosableLock.ILock lock(State containedState, boolean exclusive) throws NotYetOpenedException, AlreadyOpenedException, NotYetClosedException, AlreadyClosedException;


    /**
     * Same as {@link #lock(State, boolean)}, but the acquisition may be
     * interrupted.
     *
     * @throws InterruptedException
     *             if the thread is interrupted during the acquisition
     */
    IClosableLock.ILock lockInterruptibly(State containedState, boolean exclusive) throws NotYetOpenedException, AlreadyOpenedException, NotYetClosedException, AlreadyClosedException, InterruptedException;


    /**
     * Opens the <code>IContext</code> instance. To allow opening, the
     * current state must be <code>PRE_OPEN</code>.
     * When opening, the {@link IMonitor#preOpen()} callback is called
     * before and the {@link IMonitor#postOpen(OpenContextException)}
     * callback after the opening, the latter also in an exceptional case.
     *
     * @param monitor
     *            a {@link IMonitor callback object} notified about the opening
     * @throws AlreadyOpenedException
     *             this exception indicates that the actual state is
     *             <code>State.ACTIVE</code>
     * @throws AlreadyClosedException
     *             this exception indicates that the actual state is
     *             <code>State.POST_CLOSE</code>
     * @throws OpenContextException
     *             if an error occurred during the opening
     */
    void open(IMonitor monitor) throws AlreadyOpenedException, AlreadyClosedException, OpenContextException;


    /**
     * Closes the <code>IContext</code> instance. To allow closing, the
     * current state must be <code>ACTIVE</code>.
     *
     * @throws NotYetOpenedException
     *             this exception indicates that the actual state is
     *             <code>State.PRE_OPEN</code>
     * @throws AlreadyClosedException
     *             this exception indicates that the actual state is
     *             <code>State.POST_CLOSE</code>
     * @throws CloseContextException
     *             if an error occurred during the closing
     */
    @Override
    void close() throws NotYetOpenedException, AlreadyClosedException, CloseContextException;

}
