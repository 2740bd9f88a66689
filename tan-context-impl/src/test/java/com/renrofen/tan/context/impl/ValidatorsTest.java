/*
 * Checks the ready-made validators in Validators by whether validate returns or throws
 * ConventionViolationException, always passing null as its first argument.
 */
package com.renrofen.tan.context.impl;

import static org.junit.Assert.*;

import com.google.common.base.Predicate;
import com.renrofen.tan.context.IContextField.Validator;
import com.renrofen.tan.error.ConventionViolationException;

import org.junit.Test;

public class ValidatorsTest {

    private static <E> boolean accepts(Validator<E> validator, E value) {
        try {
            // Only ConventionViolationException counts as a refusal; any other exception
            // propagates and fails the test.
            validator.validate(null, value);
            return true;
        } catch (ConventionViolationException e) {
            return false;
        }
    }

    @Test
    public void validatorsAcceptAndRefuse() {
        assertTrue(accepts(Validators.alwaysTrue(), null));
        assertFalse(accepts(Validators.alwaysFalse(), "x"));
        assertTrue(accepts(Validators.notNull(), "x"));
        assertFalse(accepts(Validators.notNull(), null));

        Predicate<Integer> positive = value -> value > 0;
        assertTrue(accepts(Validators.from(positive), 1));
        assertFalse(accepts(Validators.from(positive), 0));
        // from returns the same validator object for the same predicate instance.
        assertSame(Validators.from(positive), Validators.from(positive));

        // Leading underscores and digits after the first character are accepted; a leading digit,
        // a hyphen or an empty string is refused.
        assertTrue(accepts(Validators.nameIdentifier(), "_name1"));
        assertFalse(accepts(Validators.nameIdentifier(), "1name"));
        assertFalse(accepts(Validators.nameIdentifier(), "na-me"));
        assertFalse(accepts(Validators.nameIdentifier(), ""));

        // A percent escape is accepted, while a raw slash or space is refused.
        assertTrue(accepts(Validators.nameUriSegment(), "seg%20ment"));
        assertFalse(accepts(Validators.nameUriSegment(), "a/b"));
        assertFalse(accepts(Validators.nameUriSegment(), "a b"));
    }
}
