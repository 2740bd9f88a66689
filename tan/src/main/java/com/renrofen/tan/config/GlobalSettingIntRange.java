/*
 * Integer setting that rejects values outside a closed range when the setting is validated.
 */
package com.renrofen.tan.config;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java8.util.Optional;

public class GlobalSettingIntRange extends GlobalSettingInt {

    private int min;
    private int max;

    public GlobalSettingIntRange(String keyOfSetting, int minValue, int maxValue, Optional<Integer> defValue) {
        super(keyOfSetting, defValue);
        min = minValue;
        max = maxValue;
    }

    @Override
    protected void validateVal(Integer val) throws ConventionViolationException {
        // Both bounds are inclusive: with min 1 and max 10, 1 and 10 pass while 0 and 11 fail. A
        // default value bypasses this check.
        if (val < min || val > max) {
            throw new ConventionViolationException(Explain.msg("value '%s' must be in the range [%s, %s]", val, min, max));
        }
    }
}
