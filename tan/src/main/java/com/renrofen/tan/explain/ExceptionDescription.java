/*
 * Accumulates the parts of a future throwable and then builds it with a caller-supplied
 * constructor. The parts are a message built through a Formatter, an optional cause and any number
 * of suppressed throwables. msg and txt append to one shared message, cause replaces the cause,
 * and suppress appends. create and createED attach every suppressed throwable in insertion order.
 * Every method is synchronized on the instance, so one description may be filled from several
 * threads. close should come last: afterwards the cause and suppressed list are gone and the
 * closed formatter can no longer be read.
 */
package com.renrofen.tan.explain;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

import java8.util.function.BiFunction;
import java8.util.function.Function;

/**
 * A helper class to facilitate instantiation of {@link Throwable}s against predefined rules.
 *
 */
public final class ExceptionDescription implements AutoCloseable {

    /**
     * All three stay null until first needed; a null formatter makes getMessage return null rather
     * than an empty string.
     */
    protected Throwable cause;
    protected Formatter formatter;
    protected List<Throwable> suppressed;

    /**
     * closes the message formatter and releases the cause and the suppressed throwables.
     */
    @Override
    public synchronized void close() {
        if (formatter != null) formatter.close();
        cause = null;
        if (this.suppressed != null) this.suppressed.clear();
        this.suppressed = null;
    }

    /**
     * sets the cause of the description, replacing any previous one.
     *
     * @param e cause
     * @return this for chaining
     */
    public synchronized ExceptionDescription cause(Throwable e) {
        // A null cause throws NullPointerException at once and leaves any previous cause in place.
        this.cause = Objects.requireNonNull(e);
        return this;
    }

    /**
     * <pre>
     * create a throwable from the message and the cause
     * add suppressed to the throwable
     * return the throwable
     * </pre>
     *
     * @param ctor used to create the throwable
     * @param <T>  subtype of throwable
     * @return the created throwable
     */
    public synchronized <T extends Throwable> T create(BiFunction<String, Throwable, T> ctor) {
        // The message is read at call time, so later msg or txt calls affect only throwables
        // created afterwards; nothing is released here, so create may be called again.
        T e = ctor.apply(getMessage(), this.cause);
        if (suppressed != null) for (Throwable s : suppressed) e.addSuppressed(s);
        return e;
    }

    /**
     * <pre>
     * create a throwable from this description
     * add suppressed to the throwable
     * return the throwable
     * </pre>
     *
     * @param ctor used to create the throwable
     * @param <T>  subtype of throwable
     * @return the created throwable
     */
    public synchronized <T extends Throwable> T createED(Function<ExceptionDescription, T> ctor) {
        // Here the constructor reads message and cause from the description itself, for example
        // through getMessage and getCause, while the suppressed throwables are still added here.
        T e = ctor.apply(this);
        if (this.suppressed != null) for (Throwable s : this.suppressed) e.addSuppressed(s);
        return e;
    }

    /**
     * gets the cause
     *
     * @return the cause
     */
    public synchronized Throwable getCause() {
        return cause;
    }

    /**
     * fetches the message
     *
     * @return the message passed on to a template
     */
    public synchronized String getMessage() {
        return (formatter != null) ? formatter.toString() : null;
    }

    /**
     * adds text according to format string
     *
     * @param fmt  format
     * @param args as per format
     * @return this for chaining
     */
    public synchronized ExceptionDescription msg(String fmt, Object... args) {
        // Text accumulates: txt("a") followed by msg("b=%d", 3) gives the message "ab=3".
        if (this.formatter == null) formatter = new Formatter();
        formatter.format(fmt, args);
        return this;
    }

    /**
     * adds suppressed {@link Throwable} to description - there is no limit on the number.
     *
     * @param throwable describing a non-fatal error
     */
    public synchronized void suppress(Throwable throwable) {
        if (suppressed == null) suppressed = new ArrayList<>();
        suppressed.add(Objects.requireNonNull(throwable));
    }

    /**
     * adds text as is
     *
     * @param txt the text to add
     * @return this for chaining
     */
    public synchronized ExceptionDescription txt(String txt) {
        if (this.formatter == null) formatter = new Formatter();
        // Passing the text as an argument keeps any percent sign literal, so txt("50%") stays
        // "50%" instead of being parsed as a format.
        formatter.format("%s", txt);
        return this;
    }
}
