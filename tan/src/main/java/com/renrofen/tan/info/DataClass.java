/*
 * Turns an analysed interface description into the lookup structure BaseInfo uses. generate first
 * checks that the class is an Info sub-interface with at least one mandatory attribute. It then
 * gathers the attributes of the interface and its super chain, orders them by index, and maps each
 * setter and getter method to its attribute. The results are immutable and keep index order.
 */
package com.renrofen.tan.info;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * decomposing the structure of interface into its attributes.
 * <p>
 * Rules:<br/>
 * 1- any method in the interface contains pairs of get/set methods.<br/>
 * 2- the setter returns its interface.<br/>
 * 3- the setter receives a single non-primitive parameter.<br/>
 * 4- the setter and getter types match.<br/>
 * 5- either getter or setter may have an {@link Info.Optional} annotation.<br/>
 * 6- either getter or setter may have an {@link Info.Irrelevant} annotation.<br/>
 */
/* pkg */ class DataClass {

    /**
     * interface we are studying
     */
    Class<?> clazz;
    /**
     * the related information found against the interface.
     */
    DataInterface info;
    /**
     * total count of attributes.
     */
    int count;
    /**
     * map of methods resolving against an attribute.
     */
    Map<Method, DataAttribute> map;
    /**
     * collection of attributes accessible in the map – used for printout.
     */
    Set<DataAttribute> set;

    /**
     * elementary constructor
     *
     * @param info information we have found studying class structure
     */
    DataClass(DataInterface info) {
        this.info = info;
        this.clazz = info.clazz;
    }

    void generate() {
        if (!this.clazz.isInterface()) {
            throw new ConventionViolationException(Explain.msg(
                    "expecting an interface, '%s' does not qualify", clazz));
        }
        if (!Info.class.isAssignableFrom(this.clazz)) {
            throw new ConventionViolationException(Explain.msg(
                    "expecting a sub-interface of '%s', '%s' does not qualify", Info.class, clazz));
        }
        if (this.info.sizeMandatory == 0) {
            throw new ConventionViolationException(Explain.msg(
                    "not enough mandatory attributes to produce a proper Info"));
        }
        this.count = this.info.sizeAll;
        // Slots are filled by index, so each index in [0, count) must be taken by exactly one
        // attribute somewhere in the chain.
        List<DataAttribute> list = Arrays.asList(new DataAttribute[this.count]);
        for (DataInterface interfaceInfo = this.info; interfaceInfo != null; interfaceInfo =
                interfaceInfo.superInfo) {
            for (DataAttribute attrInfo : interfaceInfo.attributes.map().values()) {
                list.set(attrInfo.index, attrInfo);
            }
        }
        this.map = new LinkedHashMap<>();
        for (DataAttribute attribute : list) {
            // Putting the mutator before the accessor, in index order, gives BaseInfo.seal the
            // adjacent, ascending entries it relies on.
            this.map.put(attribute.methodMutator, attribute);
            this.map.put(attribute.methodAccessor, attribute);
        }
        this.map = ImmutableMap.copyOf(this.map);
        // Both methods point at the same attribute object, so the set holds each attribute once,
        // still in index order.
        this.set = ImmutableSet.copyOf(this.map.values());
    }
}
