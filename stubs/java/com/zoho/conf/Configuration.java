/*
 * Stand-in for the outside configuration library, which has no served package. Settings are read
 * from system properties; setValue is the one way to change a setting at run time, and it tells
 * every listener registered for a matching key pattern.
 */
package com.zoho.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class Configuration {

    private static final Map<ConfigurationListener, Pattern> LISTENERS = new ConcurrentHashMap<>();

    private Configuration() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static int getInteger(String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLong(String key, long defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    /**
     * The pattern is a glob in which '*' stands for any run of characters, e.g. "redis.*".
     */
    public static void registerKeyPattern(String pattern, ConfigurationListener listener) {
        LISTENERS.put(listener, Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")));
    }

    public static void setValue(String key, String value) {
        System.setProperty(key, value);
        LISTENERS.forEach((listener, pattern) -> {
            if (pattern.matcher(key).matches()) {
                listener.valueChanged(key, value);
            }
        });
    }
}
