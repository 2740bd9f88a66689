/*
 * Integer setting whose value must be one of a given list, checked once when the setting is
 * resolved.
 */
package com.renrofen.tan.config;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.util.List;

import java8.util.Optional;

public class GlobalSettingIntSpecific extends GlobalSetting<Integer> {
    private List<Integer> specifiedValues;

    public GlobalSettingIntSpecific(String keyOfSetting, Optional<Integer> defValue, List<Integer> specifiedValues) {
        super(keyOfSetting, defValue);
        this.specifiedValues = specifiedValues;

        // The default must be present and in the list: an empty Optional makes get() throw here,
        // and a default outside the list throws ConventionViolationException, so construction
        // fails either way.
        if (!specifiedValues.contains(defValue.get())) {
            throw new ConventionViolationException(Explain.msg("default value must be in selection of specified values"));
        }
    }

    @Override
    protected Integer convertStrToVal(String str) throws ConventionViolationException {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new ConventionViolationException(Explain.cause(e).msg("string '%s' is not a valid integer", str));
        }
    }

    @Override
    protected void validateVal(Integer val) throws ConventionViolationException {
        // Membership uses List.contains and Integer.equals, so with the list [1, 2, 4], 3 fails
        // and 4 passes.
        if (!specifiedValues.contains(val)) {
            throw new ConventionViolationException(Explain.msg("value '%s' must be in selection of specified values", val));
        }
    }
}
