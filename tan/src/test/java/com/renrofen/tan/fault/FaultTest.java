/*
 * Checks the fault builders. FaultInfo and Fault gather a condition, formatted message lines, one
 * cause and suppressed throwables, then create the exception once, with a stack trace that starts
 * at the caller. A format that fails is reported inside the text instead of being thrown. Unusable
 * exception types, a null condition, a second cause and a constructor that throws are each
 * refused.
 */
package com.renrofen.tan.fault;

import static org.junit.Assert.*;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.error.InvalidStateException;

import java.io.IOException;

import org.junit.Test;

public class FaultTest {

    @Test
    public void faultsAreBuiltOnceWithATrimmedTrace() {
        Exception cause = new Exception("cause");
        FaultInfo<ConventionViolationException> info = ConventionViolationException.from("bad state");
        // The null passed to suppress is ignored, so one suppressed throwable is recorded, and the
        // condition and the formatted line join with a newline.
        ConventionViolationException e = info.msg("a=%s", 1).cause(cause).suppress(new Exception("aside")).suppress(null).build();
        assertEquals("bad state\na=1", e.getMessage());
        assertSame(cause, e.getCause());
        assertEquals(1, e.getSuppressed().length);
        // The builder's own frames are left out, so the first frame is this test method.
        assertEquals("faultsAreBuiltOnceWithATrimmedTrace", e.getStackTrace()[0].getMethodName());
        // A FaultInfo is single-use: after build, both another build and any msg call throw
        // IllegalStateException.
        try {
            info.build();
            fail("second build");
        } catch (IllegalStateException expected) {
        }
        try {
            info.msg("more");
            fail("msg after build");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void untypedFaultsRaiseTheGivenType() {
        try {
            Fault.from("io failed").msg("path=%s", "/x").raise(IOException.class);
            fail("raise returned");
        } catch (IOException e) {
            assertEquals("io failed\npath=/x", e.getMessage());
            assertEquals("untypedFaultsRaiseTheGivenType", e.getStackTrace()[0].getMethodName());
        }
        // "%d" cannot format the string "x", so the message records the failure and the offending
        // argument after the condition line.
        String text = Fault.from("bad format").msg("%d", "x").build(RuntimeException.class).getMessage();
        assertTrue(text, text.startsWith("bad format\n... failed to append"));
        assertTrue(text, text.contains("arg    = 'x'"));
    }

    @Test
    public void unsuitableTypesAndCausesAreRefused() {
        try {
            // Types are checked when the builder is created, before any build.
            Fault.from(InvalidStateException.class, "abstract");
            fail("abstract type accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            Fault.from(NoStringThrowableConstructor.class, "no ctor");
            fail("type without (String, Throwable) accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            Fault.from("x").cause(new Exception()).cause(new Exception());
            fail("second cause");
        } catch (IllegalStateException expected) {
        }
        try {
            Fault.from(null);
            fail("null condition");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A constructor that throws surfaces at build time as FaultCreationException.
            Fault.from(Failing.class, "fails").build();
            fail("failing constructor");
        } catch (FaultCreationException expected) {
        }
    }

    public static class NoStringThrowableConstructor extends Exception {
        public NoStringThrowableConstructor(String message) {
            super(message);
        }
    }

    public static class Failing extends Exception {
        public Failing(String message, Throwable cause) {
            throw new IllegalStateException("cannot");
        }
    }
}
