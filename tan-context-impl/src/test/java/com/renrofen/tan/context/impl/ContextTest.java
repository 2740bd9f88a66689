/*
 * Exercises the Context lifecycle: one open and one close with the monitors notified in a fixed
 * order, field rules tied to that lifecycle, the order of indexed operations, the checks made when
 * a context is built, state-checked locks, and the group helpers openAll and closeAll. A context
 * moves only forward, from PRE_OPEN to ACTIVE to POST_CLOSE, and any call out of that order
 * throws; a failed open leaves it closed for good. Events are appended to lists so that the
 * assertions can compare exact sequences. ORDER and Faulty.LOG are static and shared, so the tests
 * clear them before recording.
 */
package com.renrofen.tan.context.impl;

import static org.junit.Assert.*;

import com.renrofen.tan.closablelock.IClosableLock;
import com.renrofen.tan.context.CloseContextException;
import com.renrofen.tan.context.ContextException;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.IContextField;
import com.renrofen.tan.context.OpenContextException;
import com.renrofen.tan.error.AlreadyClosedException;
import com.renrofen.tan.error.AlreadyOpenedException;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.NotYetClosedException;
import com.renrofen.tan.error.NotYetOpenedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.junit.Test;

public class ContextTest {

    /** A context that watches itself: it implements IMonitor. */
    static class Plain extends Context implements IContext.IMonitor {
        /**
         * The same list is handed to the Recorders, so one list holds the interleaved callbacks of
         * the context and of every monitor.
         */
        final List<String> log;

        Plain(List<String> log, IMonitor monitor) {
            // The monitor given here is notified after the context itself and before any monitor
            // passed to open.
            super(monitor, null);
            this.log = log;
        }

        @Override public void preGlobalOpen() { log.add("self:preGlobalOpen"); }
        @Override public void preOpen() { log.add("self:preOpen"); }
        @Override public void postOpen(OpenContextException e) { log.add("self:postOpen"); }
        @Override public void preClose() { log.add("self:preClose"); }
        @Override public void postClose(CloseContextException e) { log.add("self:postClose"); }
        @Override public void postGlobalClose(ContextException e) { log.add("self:postGlobalClose"); }
    }

    @Test
    public void opensAndClosesOnceNotifyingEveryMonitor() {
        List<String> log = new ArrayList<>();
        Plain context = new Plain(log, new Recorder(log, "ctor"));
        try {
            // Closing a context that was never opened throws NotYetOpenedException.
            context.close();
            fail("close before open");
        } catch (NotYetOpenedException expected) {
        }

        // Each phase reaches self, then the constructor's monitor, then open's monitor, before the
        // next phase begins.
        context.open(new Recorder(log, "open"));
        assertEquals(Arrays.asList(
                "self:preGlobalOpen", "ctor:preGlobalOpen", "open:preGlobalOpen",
                "self:preOpen", "ctor:preOpen", "open:preOpen",
                "self:postOpen", "ctor:postOpen", "open:postOpen"), log);
        try {
            // A context opens only once; a second open throws AlreadyOpenedException.
            context.open(null);
            fail("second open");
        } catch (AlreadyOpenedException expected) {
        }

        log.clear();
        // Close runs preClose, postClose and postGlobalClose in the same self, ctor, open order.
        context.close();
        assertEquals(Arrays.asList(
                "self:preClose", "ctor:preClose", "open:preClose",
                "self:postClose", "ctor:postClose", "open:postClose",
                "self:postGlobalClose", "ctor:postGlobalClose", "open:postGlobalClose"), log);
        try {
            // Once closed, both close and open throw AlreadyClosedException.
            context.close();
            fail("second close");
        } catch (AlreadyClosedException expected) {
        }
        try {
            context.open(null);
            fail("open after close");
        } catch (AlreadyClosedException expected) {
        }
    }

    /** A context with two fields, as a caller declares them. */
    static class Fields extends Context {
        /**
         * The name field is mandatory, not kept after close, and checked by the identifier
         * validator.
         */
        final IContextField<String> name = newField(Context.<String>fieldInfo("name", true, false, Validators.nameIdentifier()));
        /**
         * The count field is optional, kept after close, and refuses null.
         */
        final IContextField<Integer> count = newField(Context.<Integer>fieldInfo("count", false, true, Validators.<Integer>notNull()));
    }

    @Test
    public void fieldsAreValidatedSetBeforeOpenAndKeptAfterCloseOnlyWhenAsked() {
        Fields context = new Fields();
        assertFalse(context.name.isSet());
        assertTrue(context.name.mustBeSet());
        assertTrue(context.count.keepAfterClose());
        try {
            // The value contains spaces, so the validator refuses it and the field stays unset.
            context.name.set("not an identifier");
            fail("validator passed a bad value");
        } catch (ConventionViolationException expected) {
        }
        assertFalse(context.name.isSet());

        context.name.set("first");
        // getAndSet returns the previous value, "first", and stores "second".
        assertEquals("first", context.name.getAndSet("second"));
        context.count.set(7);
        assertTrue(context.name.isSet());
        context.open(null);
        assertEquals("second", context.name.get());
        try {
            // Setting a field after open throws AlreadyOpenedException.
            context.name.set("third");
            fail("set after open");
        } catch (AlreadyOpenedException expected) {
        }

        context.close();
        // count survives close because its third fieldInfo argument is true.
        assertEquals(Integer.valueOf(7), context.count.get());
        // name is cleared at close, and get on an unset mandatory field throws
        // ConventionViolationException.
        assertFalse(context.name.isSet());
        try {
            context.name.get();
            fail("a mandatory field that was not kept reads as unset");
        } catch (ConventionViolationException expected) {
        }
    }

    @Test
    public void mandatoryFieldLeftUnsetFailsOpen() {
        Recorder monitor = new Recorder("m");
        Fields context = new Fields();
        try {
            // name is unset, so open fails; the monitor still gets postOpen with the exception,
            // which the Recorder logs as "m:postOpen!".
            context.open(monitor);
            fail("opened without the mandatory field");
        } catch (OpenContextException expected) {
        }
        assertTrue(monitor.log.contains("m:postOpen!"));
        try {
            // A context whose open failed counts as closed, so a second open throws
            // AlreadyClosedException.
            context.open(null);
            fail("a failed context reopened");
        } catch (AlreadyClosedException expected) {
        }
    }

    /**
     * Shared by every operation of Base and Sub; the tests clear it before each sequence they
     * compare.
     */
    static final List<String> ORDER = new ArrayList<>();

    static class Base extends Context {
        @Index(1)
        static class First extends Operation<Base> {
            @Override protected void init(Base c) { ORDER.add("init base 1"); }
            @Override protected void exit(Base c) { ORDER.add("exit base 1"); }
        }

        /**
         * An InnerOperation is an instance field with a negative index; its init and exit take no
         * context argument.
         */
        @Index(-1)
        final InnerOperation inner = new InnerOperation() {
            @Override protected void init() { ORDER.add("init base -1"); }
            @Override protected void exit() { ORDER.add("exit base -1"); }
        };
    }

    static class Sub extends Base {
        final List<String> ran = new ArrayList<>();

        /**
         * Second is declared before First, but the order comes from the index, not from the
         * declaration.
         */
        @Index(2)
        static class Second extends Operation<Sub> {
            @Override protected void init(Sub c) { ORDER.add("init sub 2"); }
            @Override protected void exit(Sub c) { ORDER.add("exit sub 2"); }
        }

        @Index(1)
        static class First extends Operation<Sub> {
            @Override protected void init(Sub c) { ORDER.add("init sub 1"); }
            @Override protected void exit(Sub c) { ORDER.add("exit sub 1"); }
        }

        /**
         * The ThreadOperation's postStart and postJoin hooks fill the init and exit slots in
         * ORDER, and run executes on its thread.
         */
        @Index(-1)
        final ThreadOperation worker = new ThreadOperation() {
            @Override protected void postStart(Thread thread) { ORDER.add("init sub -1"); }
            @Override protected void postJoin(Thread thread) { ORDER.add("exit sub -1"); }
            @Override public void run() { ran.add(Thread.currentThread().getName()); }
        };
    }

    static class FailingStart extends Context {
        @Index(-1)
        final ThreadOperation worker = new ThreadOperation() {
            // A daemon thread cannot keep the JVM alive if it is left running.
            @Override protected void preStart(Thread thread) { thread.setDaemon(true); }
            // Throwing here fails the open after the thread has already started.
            @Override protected void postStart(Thread thread) throws Exception { throw new Exception("postStart"); }
            // The thread ends only once quit() reports true.
            @Override public void run() { while (!quit()) Thread.onSpinWait(); }
        };
    }

    @Test
    public void operationsRunInIndexOrderAndExitInReverse() {
        FailingStart failing = new FailingStart();
        try {
            failing.open(null);
            fail("postStart failure passed");
        } catch (OpenContextException expected) {
        }
        // After the failed open, the worker thread is no longer alive, so the failure path stopped
        // it.
        assertFalse(failing.worker.thread().isAlive());

        ORDER.clear();
        Sub context = new Sub();
        context.open(null);
        // Positive indexes run first, in ascending order, with Base's operation before Sub's at
        // the same index (base 1, sub 1, sub 2); the negative ones follow (base -1, sub -1).
        assertEquals(Arrays.asList("init base 1", "init sub 1", "init sub 2", "init base -1", "init sub -1"), ORDER);

        ORDER.clear();
        context.close();
        // Exit is the exact reverse of init.
        assertEquals(Arrays.asList("exit sub -1", "exit base -1", "exit sub 2", "exit sub 1", "exit base 1"), ORDER);
        // run executed exactly once across the open and close.
        assertEquals(1, context.ran.size());
    }

    /**
     * An index of zero is refused when the context is built.
     */
    static class ZeroIndex extends Context {
        @Index(0)
        static class Op extends Operation<ZeroIndex> {
        }
    }

    /**
     * Indexes 1 and 3 leave 2 missing, and that gap is refused.
     */
    static class GapIndex extends Context {
        @Index(1)
        static class One extends Operation<GapIndex> {
        }

        @Index(3)
        static class Three extends Operation<GapIndex> {
        }
    }

    /**
     * Two operations sharing an index are refused.
     */
    static class SameIndex extends Context {
        @Index(-1)
        final InnerOperation a = new InnerOperation() {
        };

        @Index(-1)
        final InnerOperation b = new InnerOperation() {
        };
    }

    @Test
    public void badIndexesAreRefused() {
        for (Class<? extends Context> type : Arrays.asList(ZeroIndex.class, GapIndex.class, SameIndex.class)) {
            try {
                // Constructor.newInstance wraps an exception thrown by the constructor in
                // InvocationTargetException, so the cause is checked in the second catch.
                type.getDeclaredConstructor().newInstance();
                fail(type + " accepted");
            } catch (ConventionViolationException expected) {
            } catch (ReflectiveOperationException e) {
                assertTrue(type + ": " + e.getCause(), e.getCause() instanceof ConventionViolationException);
            }
        }
    }

    @Test
    public void lockChecksTheState() throws InterruptedException {
        Plain context = new Plain(new ArrayList<>(), null);
        // A PRE_OPEN lock is granted before open; the empty try releases it at once.
        try (IClosableLock.ILock lock = context.lock(IContext.State.PRE_OPEN, true)) {
        }
        try {
            // The exception names where the context stands relative to the requested state: not
            // yet opened here, then already opened, not yet closed and already closed.
            context.lock(IContext.State.ACTIVE, false);
            fail("active lock before open");
        } catch (NotYetOpenedException expected) {
        }

        context.open(null);
        // lockInterruptibly applies the same state rules as lock.
        try (IClosableLock.ILock lock = context.lockInterruptibly(IContext.State.ACTIVE, false)) {
        }
        try {
            context.lock(IContext.State.PRE_OPEN, false);
            fail("pre-open lock after open");
        } catch (AlreadyOpenedException expected) {
        }
        try {
            context.lockInterruptibly(IContext.State.POST_CLOSE, true);
            fail("post-close lock while active");
        } catch (NotYetClosedException expected) {
        }

        context.close();
        try (IClosableLock.ILock lock = context.lock(IContext.State.POST_CLOSE, false)) {
        }
        try {
            context.lock(IContext.State.ACTIVE, true);
            fail("active lock after close");
        } catch (AlreadyClosedException expected) {
        }
    }

    /** Fails to open or to close when asked to. */
    static class Faulty extends Context {
        /**
         * Static, so the opens and closes of a whole group land in one sequence.
         */
        static final List<String> LOG = new ArrayList<>();
        final String name;
        final boolean failOpen, failClose;

        Faulty(String name, boolean failOpen, boolean failClose) {
            this.name = name;
            this.failOpen = failOpen;
            this.failClose = failClose;
        }

        @Index(1)
        static class Op extends Operation<Faulty> {
            /**
             * The failure is thrown before logging, so a context that fails to open leaves no
             * "open" line.
             */
            @Override protected void init(Faulty c) throws Exception {
                if (c.failOpen)
                    throw new Exception("cannot open " + c.name);
                LOG.add("open " + c.name);
            }

            @Override protected void exit(Faulty c) throws Exception {
                // The close is logged before the failure is thrown, so a failing close still
                // shows.
                LOG.add("close " + c.name);
                if (c.failClose)
                    throw new Exception("cannot close " + c.name);
            }
        }
    }

    @Test
    public void openAllClosesTheOpenedOnesWhenOneFails() {
        Faulty.LOG.clear();
        List<Faulty> list = Arrays.asList(new Faulty("a", false, false), new Faulty("b", false, false), new Faulty("c", true, false));
        try {
            // openAll opens in iterator order; when c fails, it closes b and then a, and c's
            // exception sits at the root of the cause chain.
            Context.openAll(list.listIterator(), null);
            fail("openAll passed a failure");
        } catch (OpenContextException e) {
            assertEquals("cannot open c", rootCause(e).getMessage());
        }
        assertEquals(Arrays.asList("open a", "open b", "close b", "close a"), Faulty.LOG);
    }

    @Test
    public void closeAllClosesEveryOneAndCollectsTheFailures() {
        Faulty.LOG.clear();
        List<Faulty> list = Arrays.asList(new Faulty("a", false, true), new Faulty("b", false, false), new Faulty("c", false, true));
        Context.openAll(list.listIterator(), null);
        // closeAll walks backwards, so it is given an iterator placed after the last element.
        ListIterator<Faulty> end = list.listIterator(list.size());
        try {
            // Every context is closed, c then b then a, even though two fail; each failure is
            // attached as suppressed, in close order (c, then a).
            Context.closeAll(end);
            fail("closeAll passed the failures");
        } catch (CloseContextException e) {
            assertEquals(2, e.getSuppressed().length);
            assertEquals("cannot close c", rootCause(e.getSuppressed()[0]).getMessage());
            assertEquals("cannot close a", rootCause(e.getSuppressed()[1]).getMessage());
        }
        assertEquals(Arrays.asList("open a", "open b", "open c", "close c", "close b", "close a"), Faulty.LOG);
    }

    private static Throwable rootCause(Throwable e) {
        // Follows getCause down to the innermost exception, which holds the original message.
        while (e.getCause() != null)
            e = e.getCause();
        return e;
    }
}
