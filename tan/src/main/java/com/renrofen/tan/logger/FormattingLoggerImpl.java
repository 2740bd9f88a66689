/*
 * Implements every FormattingLogger convenience method by forwarding to the matching log overload
 * with a fixed level. Each log overload hands this logger to FormattingLevel.log, which checks the
 * level, formats the message and writes it out. Subclasses supply the real SLF4J logger by
 * overriding logger(), and may override consumeLog to observe each emitted message. newLogger
 * helps build that logger from a formatted name.
 */
package com.renrofen.tan.logger;

import static com.renrofen.tan.logger.FormattingLevel.DEBUG;
import static com.renrofen.tan.logger.FormattingLevel.ERROR;
import static com.renrofen.tan.logger.FormattingLevel.INFO;
import static com.renrofen.tan.logger.FormattingLevel.TRACE;
import static com.renrofen.tan.logger.FormattingLevel.WARN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class needs to be extended along with any desired logger
 *
 */
public abstract class FormattingLoggerImpl implements FormattingLogger {

	/**
	 * The logger name is itself a String.format pattern; for example newLogger("%s-%d", "pool", 2)
	 * names the logger pool-2.
	 */
	public static Logger newLogger(String fmt, Object... args) {
		return LoggerFactory.getLogger(String.format(fmt, args));
	}

	/**
	 * No-op hook. FormattingLevel calls it with each formatted message of an enabled level, just
	 * before passing that message to SLF4J.
	 */
	@Override
	public void consumeLog(FormattingLevel level, Throwable error, String message) {
	}

	/**
	 * The per-level methods only fix the level. All behaviour goes through the log overloads, so a
	 * subclass that overrides log changes every level.
	 */
	@Override
	public void debug(String format, Object... args) {
		log(DEBUG, format, args);
	}

	@Override
	public void debug(String format, Object arg0) {
		log(DEBUG, format, arg0);
	}

	/**
	 * Equivalent to log(DEBUG, format, arg0, arg1): both pass a null throwable to the two-argument
	 * FormattingLevel path. The same holds for the other levels' two-argument forms.
	 */
	@Override
	public void debug(String format, Object arg0, Object arg1) {
		log(DEBUG, null, format, arg0, arg1);
	}

	@Override
	public void debug(Throwable error, String format, Object... args) {
		log(DEBUG, error, format, args);
	}

	@Override
	public void debug(Throwable error, String format, Object arg0) {
		log(DEBUG, error, format, arg0);
	}

	@Override
	public void debug(Throwable error, String format, Object arg0, Object arg1) {
		log(DEBUG, error, format, arg0, arg1);
	}

	@Override
	public void error(String format, Object... args) {
		log(ERROR, format, args);
	}

	@Override
	public void error(String format, Object arg0) {
		log(ERROR, format, arg0);
	}

	@Override
	public void error(String format, Object arg0, Object arg1) {
		log(ERROR, null, format, arg0, arg1);
	}

	@Override
	public void error(Throwable error, String format, Object... args) {
		log(ERROR, error, format, args);
	}

	@Override
	public void error(Throwable error, String format, Object arg0) {
		log(ERROR, error, format, arg0);
	}

	@Override
	public void error(Throwable error, String format, Object arg0, Object arg1) {
		log(ERROR, error, format, arg0, arg1);
	}

	@Override
	public void info(String format, Object... args) {
		log(INFO, format, args);
	}

	@Override
	public void info(String format, Object arg0) {
		log(INFO, format, arg0);
	}

	@Override
	public void info(String format, Object arg0, Object arg1) {
		log(INFO, null, format, arg0, arg1);
	}

	@Override
	public void info(Throwable error, String format, Object... args) {
		log(INFO, error, format, args);
	}

	@Override
	public void info(Throwable error, String format, Object arg0) {
		log(INFO, error, format, arg0);
	}

	@Override
	public void info(Throwable error, String format, Object arg0, Object arg1) {
		log(INFO, error, format, arg0, arg1);
	}

	/**
	 * Each log overload calls the FormattingLevel.log of the same arity. The one- and two-argument
	 * forms therefore use the per-thread arrays, while the varargs form formats the caller's
	 * array, whose elements may be replaced by strings when formatting fails.
	 */
	@Override
	public void log(FormattingLevel level, String format, Object... args) {
		level.log(this, null, format, args);
	}

	@Override
	public void log(FormattingLevel level, String format, Object arg0) {
		level.log(this, null, format, arg0);
	}

	@Override
	public void log(FormattingLevel level, String format, Object arg0, Object arg1) {
		level.log(this, null, format, arg0, arg1);
	}

	@Override
	public void log(FormattingLevel level, Throwable error, String format, Object... args) {
		level.log(this, error, format, args);
	}

	@Override
	public void log(FormattingLevel level, Throwable error, String format, Object arg0) {
		level.log(this, error, format, arg0);
	}

	@Override
	public void log(FormattingLevel level, Throwable error, String format, Object arg0, Object arg1) {
		level.log(this, error, format, arg0, arg1);
	}

	/**
	 * A subclass must override this. Every log call runs the level check on the returned logger,
	 * so this null default fails on the first call.
	 */
	@Override
	public Logger logger() {
		return null;
	}

	@Override
	public void trace(String format, Object... args) {
		log(TRACE, format, args);
	}

	@Override
	public void trace(String format, Object arg0) {
		log(TRACE, format, arg0);
	}

	@Override
	public void trace(String format, Object arg0, Object arg1) {
		log(TRACE, null, format, arg0, arg1);
	}

	@Override
	public void trace(Throwable error, String format, Object... args) {
		log(TRACE, error, format, args);
	}

	@Override
	public void trace(Throwable error, String format, Object arg0) {
		log(TRACE, error, format, arg0);
	}

	@Override
	public void trace(Throwable error, String format, Object arg0, Object arg1) {
		log(TRACE, error, format, arg0, arg1);
	}

	@Override
	public void warn(String format, Object... args) {
		log(WARN, format, args);
	}

	@Override
	public void warn(String format, Object arg0) {
		log(WARN, format, arg0);
	}

	@Override
	public void warn(String format, Object arg0, Object arg1) {
		log(WARN, null, format, arg0, arg1);
	}

	@Override
	public void warn(Throwable error, String format, Object... args) {
		log(WARN, error, format, args);
	}

	@Override
	public void warn(Throwable error, String format, Object arg0) {
		log(WARN, error, format, arg0);
	}

	@Override
	public void warn(Throwable error, String format, Object arg0, Object arg1) {
		log(WARN, error, format, arg0, arg1);
	}
}
