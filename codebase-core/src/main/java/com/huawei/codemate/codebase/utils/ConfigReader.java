/*
 * Loads application.properties from the classpath once, lazily, into a shared Properties and
 * answers key lookups from it. Loading uses double-checked locking on the class. A missing or
 * unreadable file only logs an error and leaves the flag false, so every later lookup retries the
 * load and returns null until a load succeeds.
 */
package com.huawei.codemate.codebase.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReader {
    private static final Logger log = LoggerFactory.getLogger(ConfigReader.class);
    private static Properties config = new Properties();
    /**
     * Volatile so that a thread which sees true also sees the properties that were filled in
     * before the flag was set.
     */
    private static volatile boolean loaded = false;
    private static final String DEFAULT_CONFIG_FILE = "application.properties";

    private static void loadConfig() {
        if (!loaded) {
            synchronized (ConfigReader.class) {
                if (!loaded) {
                    try (InputStream input = ConfigReader.class.getClassLoader()
                            .getResourceAsStream(DEFAULT_CONFIG_FILE)) {
                        if (input != null) {
                            config.load(input);
                            loaded = true;
                            log.info("Configuration file loaded successfully: {}", DEFAULT_CONFIG_FILE);
                        } else {
                            log.error("Configuration file not found: {}", DEFAULT_CONFIG_FILE);
                        }
                    } catch (IOException e) {
                        log.error("Failed to load the configuration file: {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Read the String value.
     *
     * @param key Key
     * @return String value. If the key does not exist, null is returned.
     */
    public static String getString(String key) {
        loadConfig();
        return config.getProperty(key);
    }
}
