/*
 * Shared one-shot builder behind FaultInfo and UntypedFaultInfo. It collects a message whose first
 * line is the condition, at most one cause and any suppressed throwables, then hands message and
 * cause to a ThrowableFactory. create is the last call allowed: its finally block marks the
 * builder closed and drops all state even when the factory throws, so every later call fails with
 * IllegalStateException. The resulting stack trace is trimmed so it starts at the caller rather
 * than inside this machinery.
 */
package com.renrofen.tan.fault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

/**
 * this is half a builder class, it forces a strict one-shot-use
 *
 * @param <I> used like a curious recurring template pattern
 * @see FaultInfo
 * @see UntypedFaultInfo
 */
public abstract class AbstractFaultInfo<I extends AbstractFaultInfo<I>> {

	/**
	 * Number of frames to drop from the front of every built stack trace; it is still 0 while the
	 * static block runs its own sample build, so that sample keeps its full trace.
	 */
	private static int truncate;

	static {
		/* a throwable built through this class carries extra stack frames from the construction
		 * machinery; comparing it against a plainly created throwable gives the number of frames
		 * to chop off.
		 */
		Throwable c = Fault.from("").build(Throwable.class);
		Throwable n = new Throwable("");
		StackTraceElement[] cs = c.getStackTrace();
		StackTraceElement[] ns = n.getStackTrace();
		// For example, 9 frames on the built throwable against 5 on the plain one gives 4 frames
		// to drop.
		truncate = cs.length - ns.length;
	}

	private Throwable cause;
	private boolean closed;
	private Formatter formatter;
	private List<Throwable> suppressed;

	/**
	 * initialises the builder with a one-liner.
	 *
	 * @param condition the first line of the message to create the {@link Throwable}
	 */
	/* pkg */
	AbstractFaultInfo(String condition) {
		this.formatter = new Formatter();
		// The condition always ends with a newline, so later msg text begins on the second line.
		formatter.format("%s\n", condition);
		this.cause = null;
		this.suppressed = null;
		this.closed = false;
	}

	/**
	 * adds a cause to the {@link Throwable} - only one cause is possible.
	 *
	 * @param cause cause
	 * @return this for chaining
	 */
	public final synchronized I cause(Throwable cause) {
		if (this.closed) {
			throw new IllegalStateException("fault-info already closed");
		}
		if (cause == null) {
			throw new IllegalStateException("cause cannot be null");
		}
		// A second cause is refused rather than replacing the first.
		if (this.cause != null) {
			throw new IllegalStateException("cause already set");
		}
		this.cause = cause;
		return self();
	}

	/**
	 * adds text according to format string
	 *
	 * @param format format
	 * @param args   as per format
	 * @return this for chaining
	 */
	@SuppressWarnings("boxing")
	public final synchronized I msg(String format, Object... args) {
		if (this.closed) {
			throw new IllegalStateException("fault-info already closed");
		}
		try {
			formatter.format(format, args);
			return self();
		} catch (Exception e) {
			/* failed appending using format so doing so manually */
			formatter.format("... failed to append - %s, %s\n", e, e.getMessage());
			formatter.format("format = '%s'\n", format);
			for (Object arg : args) {
				try {
					String str = (arg == null) ? null : arg.toString();
					formatter.format("arg    = '%s'\n", str);
				} catch (Exception x) {
					formatter.format("arg    = %s %s\n", x, x.getMessage());
				}
			}
			return self();
		}
	}

	public final synchronized I suppress(Throwable throwable) {
		if (this.closed) {
			throw new IllegalStateException("fault-info already closed");
		}
		// A null suppressed throwable is silently ignored, unlike a null cause, which throws.
		if(throwable == null) {
			return self();
		}
		if (suppressed == null) {
			suppressed = new ArrayList<>();
		}
		suppressed.add(throwable);
		return self();
	}

	@SuppressWarnings("unchecked")
	private I self() {
		return (I) this;
	}

	final synchronized <T extends Throwable> T create(ThrowableFactory<T> f) {
		if (this.closed) {
			throw new IllegalStateException("fault-info already closed");
		}
		try {
			// The factory may throw FaultCreationException; the finally block still closes the
			// builder in that case.
			T throwable = f.create(formatter.toString(), cause);
			if (suppressed != null) {
				for (Throwable suppress : suppressed) {
					throwable.addSuppressed(suppress);
				}
			}
			/* chopping stack-trace wrapping the construction - see static block */
			StackTraceElement[] src = throwable.getStackTrace();
			StackTraceElement[] dst = Arrays.copyOfRange(src, truncate, src.length);
			Arrays.fill(src, null); /* helping the garbage collector */
			throwable.setStackTrace(dst);
			return throwable;
		} finally {
			this.closed = true;
			if (suppressed != null) {
				suppressed.clear();
			}
			this.suppressed = null;
			this.cause = null;
			formatter.close();
			this.formatter = null;
		}
	}
}
