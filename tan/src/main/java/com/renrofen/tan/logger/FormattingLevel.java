/*
 * Ties each of the five SLF4J levels to a check of whether that level is enabled and a call that
 * emits a message with a throwable. log checks the level first and only then formats with
 * String.format. If formatting fails it falls back to a diagnostic text. It then passes the result
 * to the owning FormattingLogger's consumeLog and afterwards to the SLF4J logger. The one- and
 * two-argument overloads reuse per-thread arrays instead of allocating varargs arrays.
 */
package com.renrofen.tan.logger;

import java.util.Formatter;
import java.util.IllegalFormatException;

import org.slf4j.Logger;

public enum FormattingLevel {

	@SuppressWarnings("Convert2MethodRef")
	DEBUG(l -> l.isDebugEnabled(), (l, s, e) -> l.debug(s, e)),
	@SuppressWarnings("Convert2MethodRef")
	ERROR(l -> l.isErrorEnabled(), (l, s, e) -> l.error(s, e)),
	@SuppressWarnings("Convert2MethodRef")
	INFO(l -> l.isInfoEnabled(), (l, s, e) -> l.info(s, e)),
	@SuppressWarnings("Convert2MethodRef")
	TRACE(l -> l.isTraceEnabled(), (l, s, e) -> l.trace(s, e)),
	@SuppressWarnings("Convert2MethodRef")
	WARN(l -> l.isWarnEnabled(), (l, s, e) -> l.warn(s, e)),
	;

	/**
	 * Accepts the first letter of a level name in either case, which is the inverse of toChar. Any
	 * other character yields null.
	 */
	public static FormattingLevel fromChar(char c) {
		switch (c) {
		case 'd':
		case 'D':
			return DEBUG;
		case 'e':
		case 'E':
			return ERROR;
		case 'i':
		case 'I':
			return INFO;
		case 't':
		case 'T':
			return TRACE;
		case 'w':
		case 'W':
			return WARN;
		}
		return null;
	}

	@FunctionalInterface
	interface LevelValidator {
		boolean enabled(Logger logger);
	}

	@FunctionalInterface
	interface MessageErrorConsumer {
		void accept(Logger logger, String message, Throwable throwable);
	}

	/**
	 * Per-thread scratch arrays for the fixed-arity log overloads. Each call nulls its slots in a
	 * finally block, so the arrays keep no reference to logged arguments between calls.
	 */
	private static final ThreadLocal<Object[]> ARGS1;
	private static final ThreadLocal<Object[]> ARGS2;

	static {
		ARGS1 = new ThreadLocal<Object[]>() {
			@Override
			protected Object[] initialValue() {
				return new Object[1];
			}
		};

		ARGS2 = new ThreadLocal<Object[]>() {
			@Override
			protected Object[] initialValue() {
				return new Object[2];
			}
		};
	}

	private LevelValidator		levelValidator;
	private MessageErrorConsumer messageErrorConsumer;

	FormattingLevel(LevelValidator levelValidator, MessageErrorConsumer messageErrorConsumer) {
		this.levelValidator = levelValidator;
		this.messageErrorConsumer = messageErrorConsumer;
	}

	public char toChar() {
		return name().charAt(0);
	}

	/**
	 * Builds a fallback text that names the exception, the format and every argument. Arguments
	 * are replaced in place by their toString, or by -err- when that throws, which includes a null
	 * argument.
	 */
	private String msg(Exception e, String fmt, Object[] args) {
		try (Formatter f = new Formatter()) {
			f.format("formatting-failure '%s, %s', ", e.getClass().getSimpleName(), e.getMessage()).format("fmt '%s', args = '", fmt);
			for (int i = 0; i < args.length; i++) {
				try {
					args[i] = args[i].toString();
				} catch (Exception x) {
					args[i] = "-err-";
				}
				f.format("%s, ", args[i]);
			}
			return f.format("'").toString();
		}
	}

	/**
	 * A bad format string goes straight to the fallback. Any other failure, such as an argument
	 * whose toString throws, triggers a retry with the arguments already converted to strings. A
	 * misbehaving argument then shows as -err- instead of aborting the log call.
	 */
	private String msg(String fmt, Object[] args) {
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException err) {
			return msg(err, fmt, args);
		} catch (Exception e) {
			for (int i = 0; i < args.length; i++) {
				try {
					args[i] = args[i].toString();
				} catch (Exception x) {
					args[i] = "-err-";
				}
			}
			try {
				return String.format(fmt, args);
			} catch (Exception err) {
				return msg(err, fmt, args);
			}
		}
	}

	/**
	 * consumeLog sees the message before SLF4J does, so a consumeLog that throws stops the SLF4J
	 * output.
	 */
	private void report(final FormattingLogger o, Logger l, Throwable e, String m) {
		o.consumeLog(this, e, m);
		messageErrorConsumer.accept(l, m, e);
	}

	/**
	 * The level is checked before the arguments are touched, so a disabled level does no
	 * formatting.
	 */
	void log(final FormattingLogger o, Throwable e, String f, Object arg0) {
		Logger l = o.logger();
		if (!levelValidator.enabled(l)) {
			return;
		}
		Object[] args = ARGS1.get();
		args[0] = arg0;
		String m;
		try {
			m = msg(f, args);
		} finally {
			args[0] = null;
		}
		report(o, l, e, m);
	}

	void log(final FormattingLogger o, Throwable e, String f, Object... a) {
		Logger l = o.logger();
		if (!levelValidator.enabled(l)) {
			return;
		}
		String m = msg(f, a);
		report(o, l, e, m);
	}

	void log(final FormattingLogger o, Throwable e, String f, Object arg0, Object arg1) {
		Logger l = o.logger();
		if (!levelValidator.enabled(l)) {
			return;
		}
		Object[] args = ARGS2.get();
		args[0] = arg0;
		args[1] = arg1;
		String m;
		try {
			m = msg(f, args);
		} finally {
			args[1] = null;
			args[0] = null;
		}
		report(o, l, e, m);
	}
}
