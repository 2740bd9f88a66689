/*
 * Exercises the description builder from Explain: text and printf-style parts are joined into one
 * message, a cause and suppressed throwables are attached, and createED hands them all to an
 * exception constructor. Null causes and null suppressed throwables are refused with
 * NullPointerException, and the earlier cause is kept.
 */
package com.renrofen.tan.explain;

import static org.junit.Assert.*;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.DuplicateObjectException;

import org.junit.Test;

public class ExplainTest {

    @Test
    public void descriptionsBuildMessagesCausesAndSuppressed() {
        IllegalStateException cause = new IllegalStateException("root");
        // txt keeps its percent sign as plain text, while msg formats "b=%d" with 3, and the parts
        // join with no separator into "50% b=3".
        ExceptionDescription d = Explain.txt("50% ").msg("b=%d", 3).cause(cause);
        d.suppress(new RuntimeException("aside"));

        ConventionViolationException cve = d.createED(ConventionViolationException::new);
        assertEquals("50% b=3", cve.getMessage());
        assertSame(cause, cve.getCause());
        assertEquals("aside", cve.getSuppressed()[0].getMessage());

        DuplicateObjectException dup = new DuplicateObjectException(Explain.msg("x=%s", "y"));
        assertEquals("x=y", dup.getMessage());
        assertNull(dup.getCause());

        assertEquals("", Explain.description().getMessage());
        assertNull(Explain.create().getMessage());
        // Once closed, the description reports no cause.
        d.close();
        assertNull(d.getCause());
    }

    @Test
    public void nullCausesAndSuppressedAreRefused() {
        ExceptionDescription d = Explain.txt("t").cause(new Exception("first"));
        try {
            d.cause(null);
            fail("null cause");
        } catch (NullPointerException expected) {
        }
        assertEquals("first", d.getCause().getMessage());
        try {
            d.suppress(null);
            fail("null suppressed");
        } catch (NullPointerException expected) {
        }
    }
}
