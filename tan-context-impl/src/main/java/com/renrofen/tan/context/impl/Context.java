/*
 * Gives contexts a lifecycle that runs PRE_OPEN, OPENING, ACTIVE, CLOSING and POST_CLOSE. Each
 * state change is checked and made under the private sync monitor, and the open or close work runs
 * under an exclusive closable lock. open and close pass an iterator from the class's global
 * metadata to openAll or closeAll, which open items forward, close them backward and fold failures
 * into one exception. newField collects fields before opening, and FieldOperation opens and closes
 * that list. Monitors hear of each phase, and lock and ensureState let subclasses check the state
 * before they work.
 */
package com.renrofen.tan.context.impl;

import com.google.common.util.concurrent.Uninterruptibles;
import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.closablelock.ReadWriteClosableLock;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.ContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.IContextField;
import com.renrofen.tan.context.IContextReference;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.InvalidStateException;
import com.renrofen.tan.error.NotYetOpenedException;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.info.Infos;
import com.renrofen.tan.logger.FormattingLoggerImpl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class Context extends FormattingLoggerImpl implements IContext {
    /**
     * Hooks that take the context as an argument, with empty defaults, so a subclass overrides
     * only the one it needs.
     */
    public static abstract class Operation<C extends Context> {
        protected void init(C context) throws Exception {
        }

        protected void exit(C context) throws Exception {
        }
    }

    @Index(1)
    private static class FieldOperation extends Operation<Context> {
        @Override
        protected void exit(Context context) throws Exception {
            // The list is cleared in finally even when a close fails, so a second exit finds no
            // fields to close.
            try {
                closeAll(ContextContainer.ContextField.asListIterator(context.fields, false));
            }
            finally {
                // fields stays null until newField is first called.
                if(context.fields != null)
                    context.fields.clear();
            }
        }

        @Override
        protected void init(Context context) throws Exception {
            // If one field fails to open, openAll closes the fields opened before it and then
            // throws.
            openAll(ContextContainer.ContextField.asListIterator(context.fields, true), null);
        }
    }

    /**
     * Non-static hooks with no arguments; they reach the enclosing context directly.
     */
    protected abstract class InnerOperation {
        protected void init() throws Exception {
        }

        protected void exit() throws Exception {
        }
    }

    /**
     * Starts a thread in init and stops it in exit; run here is empty, and quit() turns true once
     * stopping begins, so a run body can poll it.
     */
    protected class ThreadOperation extends InnerOperation implements Runnable {
        protected void preStart(Thread thread) throws Exception {
        }
        protected void postStart(Thread thread) throws Exception {
        }
        protected void preJoin(Thread thread) throws Exception {
        }
        protected void postJoin(Thread thread) throws Exception {
        }

        public ThreadOperation() {
            // The thread runs this object's own run method.
            this.thread = new Thread(this);
        }
        public ThreadOperation(Runnable runnable) {
            this.thread = new Thread(Objects.requireNonNull(runnable));
        }

        @Override
        protected void exit() throws Exception {
            Exception err = null;
            // quit is set before preJoin so the running thread can already see the stop request
            // while the hooks run.
            this.quit = true;
            try {
                this.preJoin(this.thread);
            }
            catch(Exception e) {
                err = e;
            }
            // The join ignores interrupts, so exit never returns while the thread is still alive.
            Uninterruptibles.joinUninterruptibly(this.thread);
            try {
                this.postJoin(this.thread);
            }
            catch(Exception e) {
                // The preJoin failure wins, and a postJoin failure is attached to it as
                // suppressed.
                if(err == null)
                    err = e;
                else
                    err.addSuppressed(e);
            }
            // After exit, thread() returns null.
            this.thread = null;
            if(err != null)
                throw err;
        }
        @Override
        protected void init() throws Exception {
            Exception err = null;
            // If preStart throws, the thread is never started and the exception leaves init
            // directly.
            this.quit = false;
            this.preStart(this.thread);
            this.thread.start();
            try {
                this.postStart(this.thread);
            }
            catch(Exception e) {
                err = e;
                // When postStart fails the thread is already running: it is told to quit and
                // joined as in exit, and postJoin still runs before the failure is rethrown.
                this.quit = true;
                try {
                    this.preJoin(this.thread);
                }
                catch(Exception x) {
                    err.addSuppressed(x);
                }
                Uninterruptibles.joinUninterruptibly(this.thread);
                try {
                    this.postJoin(this.thread);
                }
                catch(Exception x) {
                    err.addSuppressed(x);
                }
                throw err;
            }
        }

        @Override
        public void run() {

        }

        public final boolean quit() {
            return this.quit;
        }
        public final Thread thread() {
            return this.thread;
        }

        /**
         * Volatile so the worker thread sees writes made by the thread running exit.
         */
        private volatile boolean quit;
        private volatile Thread thread;
    }

    /**
     * Walks backward from the iterator's position and closes every item even after a failure. For
     * each CloseContextException, nested CloseContextException causes are unwrapped to the first
     * other cause, or to the exception itself if the chain ends. Example: with A, B, C where B
     * fails with a cause IOException, C, B and A are all closed and one exception is thrown whose
     * cause and suppressed entry is that IOException. Other exception types are not caught.
     */
    public static <C extends IContext> void closeAll(ListIterator<C> iterator) throws CloseContextException {
        CloseContextException global = null;
        while(iterator.hasPrevious()) {
            C context = iterator.previous();
            try {
                context.close();
            }
            catch(CloseContextException local) {
                Throwable error = local;
                while(error instanceof CloseContextException)
                    error = error.getCause();
                error = error == null ? local : error;
                if(global == null)
                    global = new CloseContextException(Explain.cause(error).msg("fault during collective-finalization"));
                global.addSuppressed(error);
            }
        }
        if(global != null)
            throw global;
    }
    /**
     * Opens items forward and stops at the first OpenContextException or InvalidStateException.
     */
    public static <C extends IContext> void openAll(ListIterator<C> iterator, IMonitor monitor) throws AlreadyOpenedException, AlreadyClosedException, OpenContextException {
        OpenContextException global = null;
        while(iterator.hasNext()) {
            C context = iterator.next();
            try {
                context.open(monitor);
            }
            catch(OpenContextException | InvalidStateException local) {
                Throwable error = local;
                while(error instanceof OpenContextException)
                    error = error.getCause();
                // The new exception keeps only the innermost cause that is not an
                // OpenContextException.
                global = new OpenContextException(Explain.cause(error).msg("fault during collective-initialization"));
                break;
            }
        }
        if(global == null)
            return;
        // step back over the context that failed to open, then close the ones opened before it
        iterator.previous();
        while(iterator.hasPrevious()) {
            C context = iterator.previous();
            try {
                context.close();
            }
            catch(CloseContextException local) {
                // Close failures during rollback are attached to the open failure as suppressed,
                // and rollback goes on.
                global.addSuppressed(local.getCause());
            }
        }
        throw global;
    }

    protected static <E> IContextField.FieldInfo<E> fieldInfo() {
        return Infos.newInfo(IContextField.FieldInfo.class);
    }
    /**
     * Sets all attributes and then seals the info.
     */
    protected static <E> IContextField.FieldInfo<E> fieldInfo(String name, boolean mustBeSet, boolean keepAfterClose, IContextField.Validator<? super E> validator) {
        IContextField.FieldInfo<E> info = fieldInfo();
        info.setName(name).setValidator(validator).setMustBeSet(mustBeSet).setKeepAfterClose(keepAfterClose).seal();
        return info;
    }

    protected Context() {
        this(null, null);
    }
    protected Context(IMonitor monitor, IClosableLock lock) {
        this.metadata = Metadata.global(this.getClass());
        this.state = State.PRE_OPEN;
        // A null lock gets a new ReadWriteClosableLock.
        this.lock = lock == null ? new ReadWriteClosableLock() : lock;
        // Slot 0 comes from the helper, slot 1 is the constructor's monitor, and slot 2 holds the
        // monitor of the current open.
        this.monitors = new IMonitor[]{Helper.monitor(this), monitor, null};
        this.fields = null;
    }

    @Override
    public final void close() throws NotYetOpenedException, AlreadyClosedException, CloseContextException {
        // The check and the move to CLOSING happen in one sync block, so of two concurrent close
        // calls only one passes.
        synchronized(this.sync) {
            if(this.state == State.PRE_OPEN || this.state == State.OPENING) Helper.throwNotYetOpen();
            else if(this.state == State.CLOSING || this.state == State.POST_CLOSE) Helper.throwAlreadyClosed(this.closeTrace);
            this.state = State.CLOSING;
        }
        try(IClosableLock.ILock lock = this.lock.lock(true)) {
            // Later calls that fail with an already-closed error can point at this stack trace.
            this.closeTrace = new Throwable("has been closed here - see stacktrace");
            Helper.preClose(this.monitors);
            CloseContextException error = null;
            try {
                closeAll(metadata.asListIterator(this, false));
            }
            catch(Exception e) {
                // Failures that are not CloseContextException are wrapped; either way,
                // transactionalFailure reports the error afterwards.
                error = (e instanceof CloseContextException) ? (CloseContextException)e : new CloseContextException(Explain.cause(e).msg("fault during finalization of context '%s'", this));
                this.fail = error;
            }
            Helper.postClose(this.monitors, error);
            synchronized(this.sync) {
                // POST_CLOSE is set even when closing failed, so the context cannot be reopened.
                this.state = State.POST_CLOSE;
            }
            Helper.postGlobalClose(this.monitors, error);
            // The open's monitor is dropped only after the global-close notice has reached it.
            this.monitors[2] = null;
            if(error != null)
                throw error;
        }
    }

    @Override
    public final IClosableLock.ILock lock(State state, boolean exclusive) {
        // The state is checked before waiting for the lock.
        this.lockCommon(state, exclusive);
        return this.lock.lock(exclusive);
    }
    public final IClosableLock.ILock lockInterruptibly(State state, boolean exclusive) throws InterruptedException {
        this.lockCommon(state, exclusive);
        return this.lock.lockInterruptibly(exclusive);
    }

    @Override
    public final <E> ContextContainer.ContextField<E> newField(IContextField.FieldInfo<E> info) {
        // The PRE_OPEN check makes newField fail once opening has finished.
        try(IClosableLock.ILock lock = this.lock(State.PRE_OPEN, false)) {
            // The shared lock lets several threads in at once, so the list is made and added to
            // under the sync monitor.
            synchronized(this.sync) {
                if(this.fields == null)
                    this.fields = new ArrayList<>();
                ContextContainer.ContextField<E> field = new ContextContainer.ContextField<>(this, info);
                this.fields.add(field);
                return field;
            }
        }
    }
    public final <E extends IContext> List<E> newList() {
        return ContextContainer.newList(this.lock);
    }
    public final <K, E extends IContext> Map<K, E> newMap() {
        return ContextContainer.newMap(this.lock);
    }
    public final <E extends IContext> IContextReference<E> newRef() {
        return ContextContainer.<E>newRef(this.lock);
    }
    public final <E extends IContext> Set<E> newSet() {
        return ContextContainer.newSet(this.lock);
    }
    @Override
    public final void open(IMonitor monitor) throws AlreadyOpenedException, AlreadyClosedException, OpenContextException {
        synchronized(this.sync) {
            // Only a PRE_OPEN context gets past these checks.
            if(this.state == State.OPENING || this.state == State.ACTIVE) Helper.throwAlreadyOpen();
            else if(this.state == State.CLOSING || this.state == State.POST_CLOSE) Helper.throwAlreadyClosed(this.closeTrace);
            this.state = State.OPENING;
        }
        try(IClosableLock.ILock lock = this.lock.lock(true)) {
            // Slot 2 gets this open's monitor, so the helper calls below notify it as well.
            this.monitors[2] = monitor;
            Helper.preGlobalOpen(this.monitors);
            Helper.preOpen(this.monitors);
            OpenContextException error = null;
            try {
                openAll(metadata.asListIterator(this, true), null);
            }
            catch(Exception e) {
                error = (e instanceof OpenContextException) ? (OpenContextException)e : new OpenContextException(Explain.cause(e).msg("fault during finalization of context '%s'", this));
                this.fail = error;
            }
            Helper.postOpen(this.monitors, error);
            synchronized(this.sync) {
                // A failed open goes straight to POST_CLOSE without closing. close then fails as
                // already closed, and the open's monitor hears a global close.
                if(error != null) {
                    this.state = State.POST_CLOSE;
                    this.monitors[2] = null;
                    Helper.postGlobalClose(this.monitors, error);
                    throw error;
                }
                else
                    this.state = State.ACTIVE;
            }
        }
    }

    /**
     * Accepts the current state if it fits the requested one. PRE_OPEN or OPENING allows PRE_OPEN
     * and OPENING; ACTIVE allows OPENING, ACTIVE and CLOSING; CLOSING or POST_CLOSE allows only
     * those two. Example: requesting ACTIVE while POST_CLOSE reaches throwAlreadyClosed. A null
     * request switches on the current state, whose own case always breaks, so every state passes.
     */
    private void lockCommon(State state, boolean exclusive) {
        synchronized(this.sync) {
            // cases deliberately fall through to the checks of the following states
            switch(state == null ? this.state : state) {
                case PRE_OPEN:
                case OPENING:
                    if(this.state == State.PRE_OPEN || this.state == State.OPENING)
                        break;
                    else if(this.state == State.ACTIVE)
                        Helper.throwAlreadyOpen();
                    else if(this.state == State.CLOSING || this.state == State.POST_CLOSE)
                        Helper.throwAlreadyClosed(this.closeTrace);
                case ACTIVE:
                    if(this.state == State.PRE_OPEN)
                        Helper.throwNotYetOpen();
                    else if(this.state == State.OPENING || this.state == State.ACTIVE || this.state == State.CLOSING)
                        break;
                    else if(this.state == State.CLOSING || this.state == State.POST_CLOSE)
                        Helper.throwAlreadyClosed(this.closeTrace);
                case CLOSING:
                case POST_CLOSE:
                    if(this.state == State.PRE_OPEN || this.state == State.OPENING)
                        Helper.throwNotYetOpen();
                    else if(this.state == State.ACTIVE)
                        Helper.throwNotYetClosed();
                    else if(this.state == State.CLOSING || this.state == State.POST_CLOSE)
                        break;
                default:
                    throw new ConventionViolationException(Explain.msg("cannot handle unknown state '%s'", state));
            }
        }
    }

    protected IClosableLock closableLock() {
        return this.lock;
    }
    protected void ensureState(State state) {
        Objects.requireNonNull(state, "state cannot be null");
        synchronized(this.sync) {
            // Equal states pass at once; other states use lockCommon's rules, so
            // ensureState(ACTIVE) also passes during OPENING or CLOSING. Re-entering sync is
            // allowed because Java monitors are reentrant.
            if(state != this.state)
                this.lockCommon(state, false);
        }
    }
    /**
     * Returns the error stored by the last failed open or close, or null if none has failed.
     */
    protected final ContextException transactionalFailure() {
        return this.fail;
    }

    /**
     * Guards state changes and the creation of the fields list.
     */
    private final Object sync = new Object();
    private Metadata.GlobalMetadata metadata;
    private IMonitor[] monitors;
    private List<ContextContainer.ContextField<?>> fields;
    private IClosableLock lock;
    private ContextException fail;
    /**
     * Volatile so reads outside sync see the latest state.
     */
    private volatile State state;
    private Throwable closeTrace;

    /**
     * Kept at runtime so reflection can read it on types and fields; FieldOperation carries 1.
     */
    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE, ElementType.FIELD})
    public static @interface Index {
        public int value();
    }
}
