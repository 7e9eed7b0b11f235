/*
 * Static string lookups over the Database singleton's configuration: getProperty reads the default
 * config, getLocalProperty the local config, and each one-argument form passes a null default.
 */
package com.cyrelix.ucenter.manager;

import com.cyrelix.nea.core.schema.Database;

import java.util.Objects;

public abstract class ConfigManager {

    public static String getProperty(String propertyName, String def) {
        Object ret = Database.getInstance().getDefaultConfig().get(propertyName, def);
        // Objects.toString with a null fallback keeps a missing value as null rather than turning
        // it into the text "null".
        return Objects.toString(ret, null);
    }
    public static String getProperty(String propertyName) {
        return getProperty(propertyName, null);
    }


    public static String getLocalProperty(String propertyName, String def) {
        Object ret = Database.getInstance().getLocalConfig().get(propertyName, def);
        return Objects.toString(ret, null);
    }
    public static String getLocalProperty(String propertyName) {
        return getLocalProperty(propertyName, null);
    }

}
