/*
 * Contract for a configuration store: initialize loads it, and then properties are read, set and
 * removed by name.
 */
package com.renrofen.tan.config;

import java.util.Properties;

public interface ConfigSettings {

    public void initialize();

    public String get(String propName);

    public void put(String propName, String value);

    public void remove(String propName);

    Properties getProperties();

}
