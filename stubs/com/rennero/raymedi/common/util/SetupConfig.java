/*
 * Stand-in for SetupConfig of the maker's shared library, which is not to be had. It holds the
 * application settings, read from system properties or, for a name no system property gives, from
 * the properties file named by the system property servquick.config. The README lists the names.
 */
package com.rennero.raymedi.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SetupConfig {

	private static final Logger logger = Logger.getLogger("SetupConfig.class");
	private static final Properties fileSettings = new Properties();

	static {
		String configFile = System.getProperty("servquick.config");
		if (configFile != null) {
			try (InputStream input = new FileInputStream(configFile)) {
				fileSettings.load(input);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Unable to read settings file " + configFile, e);
			}
		}
	}

	public static String appDir = get("servquick.appDir", ".");
	public static String webDir = get("servquick.webDir", "");
	public static boolean IS_MULTI_TENANT_ENABLED = Boolean.parseBoolean(get("servquick.multiTenant", "false"));
	public static int MULTI_TENANT_TYPE = Integer.parseInt(get("servquick.multiTenantType", "0"));

	private SetupConfig() {
	}

	public static String get(String name, String defaultValue) {
		return System.getProperty(name, fileSettings.getProperty(name, defaultValue));
	}
}
