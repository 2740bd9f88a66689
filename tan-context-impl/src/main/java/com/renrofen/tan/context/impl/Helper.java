/*
 * Fans lifecycle notifications out to arrays of monitors, skipping null slots and catching each
 * monitor's exception so one failing monitor neither stops the rest nor aborts the lifecycle step.
 * preGlobalOpen is the one loop that prints the stack trace instead of silently absorbing it. The
 * throwX helpers always throw, and their ILock return type lets them stand where a lock is
 * expected, for example in one branch of a conditional expression.
 */
package com.renrofen.tan.context.impl;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.ContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.NotYetClosedException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.renrofen.tan.explain.Explain;

/**
 * Static helpers for notifying monitors and throwing context state exceptions.
 */
class Helper {

    /**
     * Returns null for a context that is not a monitor, so arrays can be built straight from
     * contexts and the notify loops skip those entries.
     */
    static IContext.IMonitor monitor(final Context context) {
        return context instanceof IContext.IMonitor ? (IContext.IMonitor)context : null;
    }

    //==================================================================================================================

    static void postClose(final IContext.IMonitor[] monitors, final CloseContextException error) {
        // Every non-null monitor receives the same error argument, whatever earlier monitors did
        // with it.
        for (final IContext.IMonitor m : monitors)
            if (m != null)
                try {
                    m.postClose(error);
                } catch (final Exception e) {
                    // absorb
                }
    }

    //==================================================================================================================

    static void postGlobalClose(final IContext.IMonitor[] monitors, final ContextException error) {
        for (final IContext.IMonitor m : monitors)
            if (m != null)
                try {
                    m.postGlobalClose(error);
                } catch (final Exception e) {
                    // absorb
                }
    }

    //==================================================================================================================

    static void postOpen(final IContext.IMonitor[] monitors, final OpenContextException error) {
        for (final IContext.IMonitor m : monitors)
            if (m != null)
                try {
                    m.postOpen(error);
                } catch (final Exception e) {
                    // absorb
                }
    }

    //==================================================================================================================

    static void preClose(final IContext.IMonitor[] monitors) {
        for (final IContext.IMonitor m : monitors)
            if (m != null)
                try {
                    m.preClose();
                } catch (final Exception e) {
                    // absorb
                }
    }

    //==================================================================================================================

    static void preGlobalOpen(final IContext.IMonitor[] monitors) {
        for (final IContext.IMonitor m : monitors)
            if (m != null)
                try {
                    // Unlike the other loops, a failure here is printed before the loop moves on.
                    m.preGlobalOpen();
                } catch (final Exception t) {
                    t.printStackTrace();
                }
    }

    //==================================================================================================================

    static void preOpen(final IContext.IMonitor[] monitors) {
        for (final IContext.IMonitor m : monitors)
            if (m != null)
                try {
                    m.preOpen();
                } catch (final Exception e) {
                    // absorb
                }
    }

    //==================================================================================================================

    /**
     * @param closeTrace The splat, if any, to be wrapped into a cause trace for this exception
     * @return Never returns; the return type lets this be thrown from within expressions.
     */
    static IClosableLock.ILock throwAlreadyClosed(final Throwable closeTrace) {
        // When a close trace is given, it becomes the cause, so the report shows where the context
        // was first closed.
        throw new AlreadyClosedException((closeTrace == null ? Explain.create() : Explain.cause(closeTrace)).txt("context has already been closed"));
    }

    /**
     * Like throwAlreadyClosed, these never return normally; each throws its state exception with a
     * fixed message and no cause.
     */
    static IClosableLock.ILock throwAlreadyOpen() {
        throw new AlreadyOpenedException(Explain.txt("context has already been opened"));
    }

    static IClosableLock.ILock throwNotYetClosed() {
        throw new NotYetClosedException(Explain.txt("context has not yet been closed"));
    }

    static IClosableLock.ILock throwNotYetOpen() {
        throw new NotYetOpenedException(Explain.txt("context has not yet been opened"));
    }

    //----------------------------------------------------------------------------------------------

}
