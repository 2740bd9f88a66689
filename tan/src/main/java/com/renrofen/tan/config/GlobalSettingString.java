/*
 * String setting whose value is the raw setting string unchanged, with no validation beyond the
 * base class.
 */
package com.renrofen.tan.config;

import java8.util.Optional;

public class GlobalSettingString extends GlobalSetting<String> {

    public GlobalSettingString(String keyOfSetting, Optional<String> defValue) {
        super(keyOfSetting, defValue);
    }

    @Override
    protected String convertStrToVal(String str) {
        return str;
    }

}
