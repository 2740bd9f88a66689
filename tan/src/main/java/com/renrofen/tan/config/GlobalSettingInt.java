/*
 * Integer setting parsed with Integer.parseInt that accepts every integer value.
 */
package com.renrofen.tan.config;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java8.util.Optional;

public class GlobalSettingInt extends GlobalSetting<Integer> {

    public GlobalSettingInt(String keyOfSetting, Optional<Integer> defValue) {
        super(keyOfSetting, defValue);
    }

    @Override
    protected Integer convertStrToVal(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // Example: "12a" or "3000000000" fails to parse, and get wraps this exception again
            // with the setting's own message.
            throw new ConventionViolationException(Explain.cause(e).msg("string '%s' is not a valid integer", str));
        }
    }

    protected int parse(String str) {
        return Integer.parseInt(str);
    }

    /**
     * Overrides to accept every value, the same as the base class; GlobalSettingIntRange overrides
     * it again.
     */
    @Override
    protected void validateVal(Integer val) throws ConventionViolationException {

    }
}
