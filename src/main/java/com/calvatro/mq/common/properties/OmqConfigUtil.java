/*
 * Looks up configuration values, giving JVM system properties priority over omq.properties on the
 * classpath.
 */
package com.calvatro.mq.common.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class OmqConfigUtil {
    private final static String CONFIG_FILE = "omq.properties";

    /**
     * Returns the JVM system property of that name, else its value in omq.properties on the
     * classpath, else the default.
     */
    public static String getProperty(String key, String defaultValue) {
        // Any value that is set, even a blank " ", is returned as is and never falls through to
        // the file.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        Properties properties = new Properties();
        // The file is read again on every call that misses a system property. If the file is
        // absent the Properties object stays empty, so the default is returned.
        try (InputStream in = OmqConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty(key, defaultValue);
    }
}
