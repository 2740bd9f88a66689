/*
 * Declares a leveled logging API in which the caller supplies a format string and its arguments.
 * Each level has overloads with and without a leading Throwable, taking one argument, two
 * arguments or varargs. The generic log overloads take the level as an explicit parameter.
 */
package com.renrofen.tan.logger;

import org.slf4j.Logger;

public interface FormattingLogger {
	/**
	 * In FormattingLoggerImpl, FormattingLevel calls this only for enabled levels. It receives the
	 * level, the throwable (possibly null) and the already formatted message, just before SLF4J
	 * does.
	 */
	void consumeLog(FormattingLevel level, Throwable error, String message);

	void debug(String format, Object... args);

	void debug(String format, Object arg0);

	void debug(String format, Object arg0, Object arg1);

	void debug(Throwable error, String format, Object... args);

	void debug(Throwable error, String format, Object arg0);

	void debug(Throwable error, String format, Object arg0, Object arg1);

	void error(String format, Object... args);

	void error(String format, Object arg0);

	void error(String format, Object arg0, Object arg1);

	void error(Throwable error, String format, Object... args);

	void error(Throwable error, String format, Object arg0);

	void error(Throwable error, String format, Object arg0, Object arg1);

	void info(String format, Object... args);

	void info(String format, Object arg0);

	void info(String format, Object arg0, Object arg1);

	void info(Throwable error, String format, Object... args);

	void info(Throwable error, String format, Object arg0);

	void info(Throwable error, String format, Object arg0, Object arg1);

	void log(FormattingLevel level, String format, Object... args);

	void log(FormattingLevel level, String format, Object arg0);

	void log(FormattingLevel level, String format, Object arg0, Object arg1);

	void log(FormattingLevel level, Throwable error, String format, Object... args);

	void log(FormattingLevel level, Throwable error, String format, Object arg0);

	void log(FormattingLevel level, Throwable error, String format, Object arg0, Object arg1);

	/**
	 * Supplies the SLF4J logger that decides whether a level is enabled and then receives the
	 * output; FormattingLevel asks for it on every log call.
	 */
	Logger logger();

	void trace(String format, Object... args);

	void trace(String format, Object arg0);

	void trace(String format, Object arg0, Object arg1);

	void trace(Throwable error, String format, Object... args);

	void trace(Throwable error, String format, Object arg0);

	void trace(Throwable error, String format, Object arg0, Object arg1);

	void warn(String format, Object... args);

	void warn(String format, Object arg0);

	void warn(String format, Object arg0, Object arg1);

	void warn(Throwable error, String format, Object... args);

	void warn(Throwable error, String format, Object arg0);

	void warn(Throwable error, String format, Object arg0, Object arg1);

}
