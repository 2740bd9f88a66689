/*
 * String setting kept unchanged, but accepted only if InetAddress.getByName can resolve it.
 */
package com.renrofen.tan.config;

import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.net.InetAddress;

import java8.util.Optional;

public class GlobalSettingStringInetAddress extends GlobalSetting<String> {
	public GlobalSettingStringInetAddress(String keyOfSetting,
			Optional<String> defValue) {
		super(keyOfSetting, defValue);
	}

	@Override
	protected String convertStrToVal(String str) {
		return str;
	}

    @Override
	protected void validateVal(String val)
	{
		try
		{
			// A literal IP address is parsed directly, while a host name may need a lookup, so
			// validation can block or fail on name resolution.
			InetAddress.getByName(val);
		}
		catch (Exception e)
		{
			throw new ConventionViolationException(Explain.cause(e).msg(
					"unable to convert string '%s' into inet-address", val));
		}
	}
}
