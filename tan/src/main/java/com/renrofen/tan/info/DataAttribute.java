/*
 * Describes one get/set attribute pair of an Info interface. analyseMethod is called for each
 * method of the pair and records its type and annotations. analyse then assigns the storage index
 * and rejects pairs that do not form a complete, matching, non-primitive attribute. Annotation
 * flags only ever turn on, so an annotation on either method counts.
 */
package com.renrofen.tan.info;

import com.google.common.primitives.Primitives;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.lang.reflect.Method;

/* pkg */ class DataAttribute {

    /**
     * Class was derived from.
     */
    Class<?> clazz;

    /**
     * Name of accessor or mutator without 'get'/'set'.
     */
    String name;

    /**
     * Index in objects storage
     */
    int index;

    /**
     * True if there is an accessor.
     */
    boolean hasAccessor;

    /**
     * True if there is a mutator.
     */
    boolean hasMutator;

    /**
     * True if marked as irrelevant.
     */
    boolean isIrrelevant;

    /**
     * True if marked as optional.
     */
    boolean isOptional;

    /**
     * True if value can be null.
     */
    boolean nullable;

    /**
     * Return type of the accessor.
     */
    Class<?> typeAccessor;

    /**
     * Type of parameter in mutator.
     */
    Class<?> typeMutator;

    /**
     * True if value can be fully ignored (equals/hashCode).
     */
    boolean ignorable;

    /**
     * Accessor and mutator methods.
     */
    Method methodAccessor;
    Method methodMutator;

    DataAttribute(Class<?> clazz, String name) {
        this.clazz = clazz;
        this.name = name;
    }

    /**
     * Must follow analyseMethod for both methods; the index is stored even when a later check
     * throws.
     */
    void analyse(int index) throws ConventionViolationException {
        this.index = index;

        // A lone getter or setter leaves the other type null and fails here.
        if (typeAccessor != typeMutator)
            throw new ConventionViolationException(Explain.msg(
                    "accessor type '%s' is not the same as mutator type '%s'",
                    typeAccessor, typeMutator));
        // Values are held as Objects in BaseInfo and may be null before seal; a primitive getter
        // on a proxy whose call returns null would throw on unboxing.
        if (Primitives.allPrimitiveTypes().contains(typeAccessor))
            throw new ConventionViolationException(Explain.msg(
                    "cannot handle primitive type '%s' found against attribute '%s'",
                    typeMutator, name));
        if (!hasMutator)
            throw new ConventionViolationException(Explain.msg(
                    "attribute '%s' does not have a mutator", name));
        if (!hasAccessor)
            throw new ConventionViolationException(Explain.msg(
                    "attribute '%s' does not have an accessor", name));
    }

    void analyseMethod(Method method) {
        if (method.getName().startsWith("set")) {
            if (method.getParameterTypes().length != 1)
                throw new ConventionViolationException(Explain.msg(
                        "set method '%s' must have only one parameter", method));
            // The return type must be exactly the class given to this attribute, so a setter
            // declared to return a sub-type or super-type is refused.
            if (method.getReturnType() != this.clazz)
                throw new ConventionViolationException(Explain.msg(
                        "set method '%s' must return it's class '%s'", method, this.clazz));
            this.hasMutator = true;
            this.typeMutator = method.getParameterTypes()[0];
            this.methodMutator = method;
        } else if (method.getName().startsWith("get")) {
            if (method.getParameterTypes().length != 0)
                throw new ConventionViolationException(Explain.msg(
                        "get method '%s' must not have any parameters", method));
            this.hasAccessor = true;
            this.typeAccessor = method.getReturnType();
            this.methodAccessor = method;
        } else {
            throw new ConventionViolationException(Explain.msg(
                    "how do we handle '%s'", method));
        }
        if (method.getAnnotation(Info.Optional.class) != null) this.isOptional = true;
        if (method.getAnnotation(Info.Irrelevant.class) != null) this.isIrrelevant = true;
        // Recomputed after every method call from the accumulated flags. Irrelevant makes the
        // attribute both ignorable and nullable, while optional makes it only nullable.
        this.ignorable = this.isIrrelevant;
        this.nullable = (this.isIrrelevant) || (this.isOptional);
    }
}
