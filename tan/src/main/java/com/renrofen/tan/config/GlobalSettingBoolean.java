/*
 * Boolean setting: only "true", in any letter case, gives true, and any other string, such as
 * "yes", gives false.
 */
package com.renrofen.tan.config;

import java8.util.Optional;

public class GlobalSettingBoolean extends GlobalSetting<Boolean> {

    public GlobalSettingBoolean(String keyOfSetting, Optional<Boolean> defValue) {
        super(keyOfSetting, defValue);
    }

    @Override
    protected Boolean convertStrToVal(String str) {
        return "true".equalsIgnoreCase(str);
    }

}
