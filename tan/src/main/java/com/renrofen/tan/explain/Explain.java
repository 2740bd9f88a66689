/*
 * Static entry points that each start a fresh ExceptionDescription and apply one first step, so a
 * description can be begun and chained in one expression.
 */
package com.renrofen.tan.explain;

/**
 * provides logic to describe an exceptional condition
 */
public abstract class Explain {
    /**
     * adds a cause description.
     *
     * @see ExceptionDescription#cause(Throwable)
     */
    public static ExceptionDescription cause(Throwable e) {
        return create().cause(e);
    }

    /**
     * creates an initial {@link ExceptionDescription} instance
     *
     * @return a new instance
     */
    public static ExceptionDescription create() {
        return new ExceptionDescription();
    }

    /**
     * creates a description with an empty text.
     *
     * @see ExceptionDescription#txt(String)
     */
    public static ExceptionDescription description() {
        // Appending an empty string creates the formatter, so getMessage returns "" rather than
        // null.
        return create().txt("");
    }

    /**
     * creates a message description.
     *
     * @see ExceptionDescription#msg(String, Object...)
     */
    public static ExceptionDescription msg(String fmt, Object... args) {
        return create().msg(fmt, args);
    }

    /**
     * creates a text description.
     *
     * @see ExceptionDescription#txt(String)
     */
    public static ExceptionDescription txt(String txt) {
        return create().txt(txt);
    }

    /**
     * Private constructor; together with abstract, it means no instance is ever made.
     */
    private Explain() {
        // do nothing
    }
}
