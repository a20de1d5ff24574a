/*
 * Stand-in of the Renterio platform: reads the platform properties (Framework.getProperty).
 */
package org.renterio.runtime.services.config;

import org.renterio.runtime.api.Framework;

public class ConfigurationService {

    public String getString(String key, String defaultValue) {
        return Framework.getProperty(key, defaultValue);
    }

    public int getInteger(String key, int defaultValue) {
        String value = Framework.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }
}
