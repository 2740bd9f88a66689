/*
 * Turns Guava predicates into context-field validators that throw ConventionViolationException
 * when a value fails, reusing one validator per predicate key, and also hands out two fixed string
 * validators that delegate name checks to TanUtil.
 */
package com.renrofen.tan.context.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.renrofen.tan.context.IContext;
import com.renrofen.tan.context.IContextField.Validator;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;
import com.renrofen.tan.util.TanUtil;

import java.util.HashMap;
import java.util.Map;

public class Validators {
    // one shared validator per predicate
    private static Map<Predicate<?>, Validator<?>> cache = new HashMap<>();
    /**
     * Both name validators ignore the context and leave all checking to TanUtil.
     */
    private static Validator<String> nameIdentifierValidator = (ctx, value) -> TanUtil.checkJavaIdentifier(value);
    private static Validator<String> nameUriSegmentValidator = (ctx, value) -> TanUtil.checkUriSegment(value);

    public static <E> Validator<E> alwaysFalse() {
        return Validators.from(Predicates.alwaysFalse());
    }

    public static <E> Validator<E> alwaysTrue() {
        return Validators.from(Predicates.alwaysTrue());
    }

    /**
     * Synchronized because the shared HashMap is not thread-safe; equal predicates, such as the
     * singleton from Predicates.notNull(), map to the same validator, and the unchecked cast holds
     * because each key is stored only with a validator built from it.
     */
    @SuppressWarnings("unchecked")
    public synchronized static <E> Validator<E> from(Predicate<E> predicate) {
        Validator<E> v = (Validator<E>) cache.get(predicate);
        if (v == null) {
            v = new PredicateValidator<E>(predicate);
            cache.put(predicate, v);
        }
        return v;
    }

    public static Validator<String> nameIdentifier() {
        return nameIdentifierValidator;
    }

    public static Validator<String> nameUriSegment() {
        return nameUriSegmentValidator;
    }

    public static <E> Validator<E> notNull() {
        return from(Predicates.notNull());
    }

    static class PredicateValidator<E> implements Validator<E> {

        Predicate<E> predicate;

        PredicateValidator(Predicate<E> predicate) {
            this.predicate = predicate;
        }

        @Override
        public void validate(IContext ctx, E value) throws ConventionViolationException {
            // On failure the message carries the value and the predicate's string form.
            if (!predicate.apply(value)) {
                throw new ConventionViolationException(
                        Explain.msg("value '%s' failed predicate '%s'", value, predicate));
            }
        }
    }
}
