package com.renrofen.tan.config;

import com.google.common.collect.ImmutableMap;
import com.renrofen.tan.error.ConventionViolationException;
import com.renrofen.tan.explain.Explain;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to access all global settings.
 */
public class GlobalSettings
{
	/**
	 * The key for the ip address of the server.
	 */
	public static final String KEY_ADDR = "federation.ip";

	/**
	 * The key for the name of the network interface bound to the server address.
	 */
	public static final String KEY_NETINF = "federation.netinf";

	/**
	 * The singleton instance for general use.
	 */
	private static final GlobalSettings INSTANCE = new GlobalSettings();

	/**
	 * Returns the singleton instance.
	 * 
	 * @return the singleton instance.
	 */
	public static GlobalSettings getInstance ()
	{
		return INSTANCE;
	}

	/**
	 * Lazily built by all() and then never rebuilt, so settings put, removed or set as system
	 * properties later are not reflected in it.
	 */
	private Map<String, String> all = null;
	/**
	 * The settings loaded from the globals configuration file.
	 */
	private ConfigSettings globals;
	/**
	 * The settings loaded from the commons configuration file.
	 */
	private ConfigSettings commons;
	/**
	 * The custom settings.
	 */
	private ConfigSettings custom;
	/**
	 * The logger to use.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Creates a new GlobalSettings instance.
	 */
		private GlobalSettings ()
		{
			// The mandatory flag is true only for globals; how it is used lies in
			// CustomConfigSettings.
			try {
				globals = new CustomConfigSettings("globals", true);
				commons = new CustomConfigSettings("commons", false);
				custom = new CustomConfigSettings("custom", false);
			} catch (IOException e) {
				logger.warn("Unable to initialize custom config settings. Settings written wont be persisted.");
				logger.debug("Error while initializing CustomConfigSettinghs", e);
			}
			// If the try block failed, one or more fields are still null and are skipped here and
			// in get() and all().
			if (globals != null) globals.initialize();
			if (commons != null) commons.initialize();
			if (custom != null) custom.initialize();
		}


	/**
	 * Returns all settings as unmodifiable map.
	 * 
	 * @return all settings as unmodifiable map.
	 */
	public synchronized Map<String, String> all ()
	{
		if (all == null) {
			all = new LinkedHashMap<String, String>();
			Consumer<ConfigSettings> fill = cs -> {
				if (cs == null || cs.getProperties() == null) return;
				Enumeration<Object> e = cs.getProperties().keys();
				while (e.hasMoreElements()) {
					String k = (String) e.nextElement();
					String v = (String) cs.getProperties().get(k);
					all.put(k, v);
				}
			};
			// Later fills overwrite earlier ones, so the map's precedence is system properties,
			// then custom, then globals, then commons, the same as in get().
			fill.accept(commons);
			fill.accept(globals);
			if(custom != null)
			fill.accept(custom);
			for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
				// System properties may hold non-String keys or values; those are skipped rather
				// than failing the cast.
				if (!(e.getKey() instanceof String) || !(e.getValue() instanceof String)) continue;
				all.put((String) e.getKey(), (String) e.getValue());
			}
			// ImmutableMap rejects null values, so a property with a null value would make this
			// throw.
			all = ImmutableMap.copyOf(all);
		}
		return all;
	}

	/**
	 * Returns the global setting with the given key.
	 * 
	 * @param key
	 *           the key.
	 * @return the global setting or <code>null</code> if not present.
	 */
	public String get (String key)
	{
		if (key.equals(KEY_ADDR)) {
			String p = System.getProperty("java.rmi.server.hostname");
			if (p == null) {
				p = "127.0.0.1";
				System.setProperty("java.rmi.server.hostname", p);
				logger.warn("Mandatory system-property 'java.rmi.server.hostname' is missing. {} {}",
					"Using default value '127.0.0.1' instead.",
					"If this is not you want, please provide the correct value and restart.");
			}
			return p;
		}
		if(key.equals(KEY_NETINF)){
			InetAddress address = null;
			try {
				// NetworkInterface.getByInetAddress returns null when no interface holds the
				// address, and the resulting exception is only logged. Lookup then falls through
				// to the ordinary key search below.
				address = InetAddress.getByName(getInstance().get(KEY_ADDR));
				return NetworkInterface.getByInetAddress(address).getName();
			} catch (Exception e) {
				logger.error(e.getMessage());

			}
		}
		// Lookup order is system property, custom, globals, commons; the first non-null value
		// wins.
		String val = System.getProperty(key);
		if (val != null) return val;
		if(custom!=null){
			val = custom.get(key);
			if (val != null) return val;
		}
		val = globals == null ? null : globals.get(key);
		if (val != null) return val;
		val = commons == null ? null : commons.get(key);
		if (val != null) return val;

		return null;
	}

	/**
	 * Puts the given value for the given key.
	 * 
	 * @param key
	 *           the key.
	 * @param val
	 *           the associated value.
	 */
	public void put (String key, String val)
	{
		if(custom!=null){
			// A null value means removal. Without custom settings both put and remove are silently
			// ignored.
			if (val == null) remove(key);
			else custom.put(key, val);
		}
	}

	/**
	 * Removes the given key.
	 * 
	 * @param key
	 *           the key.
	 */
	public void remove (String key)
	{
		if(custom!=null)
		custom.remove(key);
	}

	/**
	 * @return the IP address of this device.
	 */
	public InetAddress getAddress ()
	{
		String astr = get(KEY_ADDR);
		try {
			return InetAddress.getByName(astr);
		} catch (UnknownHostException e) {
			// An address that cannot be resolved is treated as a broken convention, so an
			// unchecked exception is thrown instead of returning null.
			throw new ConventionViolationException(Explain.cause(e).msg("%s='%s' cannot be resolved into an address", KEY_ADDR, astr));
		}
	}
}
