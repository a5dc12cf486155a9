// Stand-in for the platform's server configuration: settings read from configuration.properties on the class path, a system property of the same name wins.
package com.zoho.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());
	private static final String FILE = "configuration.properties";
	private static final Properties PROPS = new Properties();

	static {
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(FILE)) {
			if (in != null) {
				PROPS.load(in);
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not read " + FILE, e);
		}
	}

	/** Null when the key is set nowhere. */
	public static String getString(String key) {
		String value = System.getProperty(key);
		return value != null ? value : PROPS.getProperty(key);
	}

	/** False unless the value is "true" (any case). */
	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(trim(getString(key)));
	}

	public static long getLong(String key, long defaultValue) {
		String value = trim(getString(key));
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Not a number for {0}: {1}", new Object[] { key, value });
			return defaultValue;
		}
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}
}
