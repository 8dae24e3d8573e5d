/*
 * Holds the API-wide settings that request handling reads through static getters: the security
 * handler, the time-zone provider and several flags and strings. initAPI builds the api directory
 * under SetupConfig.appDir, initializes resources, then routes, then calls configureSmartAPI to
 * read config.yml from that directory. Configured class names are loaded by reflection and replace
 * the built-in defaults only if they implement the expected interface. Any failure is logged and
 * the earlier value is kept. Nothing is synchronized, so the setters are meant to run once at
 * startup, before any getter is read.
 */
package com.rennero.smart.api.util;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.smart.api.core.APIResource;
import com.rennero.smart.api.core.APIRoutes;
import com.rennero.smart.api.db.ConnectionFactory;
import com.rennero.smart.api.db.DataSourceProvider;
import com.rennero.smart.api.db.DefaultTimeZoneProvider;
import com.rennero.smart.api.db.KeyGenerator;
import com.rennero.smart.api.db.KeyGeneratorFactory;
import com.rennero.smart.api.db.TimeZoneProvider;
import com.rennero.smart.api.security.APISecurity;
import com.rennero.smart.api.security.SmartAPISecurity;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.javalite.common.Inflector;

public final class APIDefaults {
	private static final Logger	logger	= Logger.getLogger("APIDefaults.class");
	/**
	 * Stays a SmartAPISecurity unless config.yml names a securityHandler class that implements
	 * APISecurity.
	 */
	private static APISecurity	apiSecurity	= new SmartAPISecurity();
	/**
	 * Replaced only by a timeZoneProvider class from config.yml that implements TimeZoneProvider.
	 */
	private static TimeZoneProvider	timeZoneProvider	= new DefaultTimeZoneProvider();
	private static boolean		utcEnabled;
	private static boolean		updateResourceSyncTS;
	private static String domainNotFoundPage;
	private static String syncTsFormat;
	private static boolean enableUTF8Encoding;

	public static APISecurity getAPISecurity() {
		return apiSecurity;
	}

	private APIDefaults() {

	}

	/**
	 * Any exception ends the whole sequence, so if resource initialization throws, routes and
	 * config.yml are never processed; the exception is logged, not rethrown.
	 */
	public static void initAPI() {
		try {
			logger.log(Level.INFO, "Initializing SmartAPI Defaults");
			String apiDir = SetupConfig.appDir + File.separator + "api";
			APIResource.initializeAllAPIResources(apiDir); // do this before routes
			APIRoutes.initializeAPIRoutes(apiDir); // do this after api resource
			configureSmartAPI(apiDir); // do this after routes
			logger.log(Level.INFO, "SmartAPI Defaults initialization completed");
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception during SmartAPI initialization", exception);
		}
	}

	@SuppressWarnings("unchecked")
	public static void configureSmartAPI(String apiDir) {
		Map<String, Object> config;
		if ((config = (Map<String, Object>) APIUtils.getConfigData(apiDir + File.separator + "config.yml")) != null
				&& !config.isEmpty()) {
			// Stays false when the key is absent, the class can't be loaded or instantiated, or it
			// is the wrong type; each of these keeps the SmartAPISecurity default.
			boolean securityHandlerSet = false;
			try {
				if (config != null) {
					String api_security = (String) config.get("securityHandler");
					if (!StringUtils.isEmpty(api_security)) {
						// Needs a public no-argument constructor, since newInstance is used;
						// instantiation errors fall into the catch below.
						final Class<?> cl = Class.forName(api_security);
						final Object object = cl.newInstance();
						if (object instanceof APISecurity) {
							apiSecurity = (APISecurity) object;
							securityHandlerSet = true;
						} else {
							logger.log(Level.WARNING, "Class " + api_security + " does not implement APISecurity");
						}
					}
				}
			} catch (Exception exception) {
				logger.log(Level.SEVERE, "Exception while setting API Security ", exception);
			}
			if (!securityHandlerSet) {
				logger.log(Level.INFO, "Setting default APISecurity implementation");
			}
			addIrregulars(config);
			addKeyGenerators(config);
			boolean dataSourceProviderSet = false;
			if (config != null) {
				try {
					String dataSourceProviderClass = (String) config.get("dataSourceProvider");
					if (!StringUtils.isEmpty(dataSourceProviderClass)) {
						final Class<?> cl = Class.forName(dataSourceProviderClass);
						final Object object = cl.newInstance();
						if (object instanceof DataSourceProvider) {
							// The provider is handed to ConnectionFactory rather than stored here;
							// without this key ConnectionFactory keeps its own default.
							ConnectionFactory.setDataSource((DataSourceProvider) object);
							dataSourceProviderSet = true;
						} else {
							logger.log(Level.WARNING, "Class " + dataSourceProviderClass + " does not implement DataSourceProvider");
						}
					}
				} catch (Exception exception) {
					logger.log(Level.SEVERE, "Exception while setting API Security ", exception);
				}
			}
			if (!dataSourceProviderSet) {
				logger.log(Level.INFO, "Setting default DataSourceProvider implementation");
			}
			if (config != null) {
				Object utcEnabledObj = config.get("utcEnabled");
				// A missing key gives false; a present value must already be a YAML boolean for
				// the cast to succeed.
				utcEnabled = utcEnabledObj == null ? false : (Boolean) utcEnabledObj;
			}
			boolean timeZoneProviderSet = false;
			if (config != null) {
				try {
					String timezoneClass = (String) config.get("timeZoneProvider");
					if (!StringUtils.isEmpty(timezoneClass)) {
						final Class<?> cl = Class.forName(timezoneClass);
						final Object object = cl.newInstance();
						if (object instanceof TimeZoneProvider) {
							timeZoneProvider = (TimeZoneProvider) object;
							timeZoneProviderSet = true;
						} else {
							logger.log(Level.WARNING, "Class " + timezoneClass + " does not implement TimeZoneProvider");
						}
					}
				} catch (Exception exception) {
					logger.log(Level.SEVERE, "Exception while setting API Security ", exception);
				}
			}
			if (!timeZoneProviderSet) {
				logger.log(Level.INFO, "Setting default TimeZoneProvider implementation");
			}
			if (config != null) {
				Object schemaClassificationObj = config.get("schemaClassification");
				APIUtils.setSchemaClassification((schemaClassificationObj == null ? false : (Boolean) schemaClassificationObj));
			}
			if(config != null) {
				Object domainNotFoundObj = config.get("domainNotFound");
				if(domainNotFoundObj != null) {
					// Only assigned when the key is present, so a later call without the key keeps
					// the value from an earlier call; with no value ever set the getter returns
					// null.
					domainNotFoundPage = domainNotFoundObj.toString();
				}
			}
			if(config != null) {
				Object syncTSFormatObj = config.get("syncTSFormat");
				if(syncTSFormatObj != null) {
					syncTsFormat = syncTSFormatObj.toString();
				}
			}
			if (config != null) {
				Object updateResourceSyncTsObj = config.get("updateResourceSyncTS");
				// Accepts a YAML boolean or any string equal to "true" ignoring case; a missing
				// key or any other value gives false.
				updateResourceSyncTS = updateResourceSyncTsObj != null && "true".equalsIgnoreCase(updateResourceSyncTsObj.toString());
			}
			if (config != null) {
				// Concatenating with "" turns a missing key into "null", which Boolean.valueOf
				// reads as false; for example, true or "TRUE" give true.
				enableUTF8Encoding = Boolean.valueOf(config.get("enableUTF8Encoding") + "");
			}
		} else {
			logger.log(Level.WARNING, "config.yml is not present at " + apiDir + " , Smart API will not work properly");
		}
	}

	@SuppressWarnings({ "unchecked" })
	private static void addIrregulars(Map<String, Object> config) {
		if (config != null) {
			try {
				Map<String, String> tmpMap;
				if ((tmpMap = (Map<String, String>) config.get("irregulars")) != null) {
					for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
						Inflector.addSingular(entry.getKey(), entry.getValue());
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while adding additional inflectors ", e);
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	private static void addKeyGenerators(Map<String, Object> config) {
		try {
			Map<String, String> tmpMap;
			if (config != null && (tmpMap = (Map<String, String>) config.get("keyGenerators")) != null && !tmpMap.isEmpty()) {
				for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
					final Class<?> cl = Class.forName(entry.getValue());
					final Object object = cl.newInstance();
					if (object instanceof KeyGenerator) {
						KeyGenerator keyGen = (KeyGenerator) object;
						KeyGeneratorFactory.addKeyGenerator(entry.getKey(), keyGen);
					} else {
						logger.log(Level.WARNING, "Key Generator " + entry.getValue() + " does not implement KeyGenerator interface, could not instantiate.");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding adding key generators ", e);
		}
	}

	public static boolean isUtcEnabled() {
		return utcEnabled;
	}

	public static boolean isUpdateResourceSyncTS() {
		return updateResourceSyncTS;
	}

	public static TimeZoneProvider getTimeZoneProvider() {
		return timeZoneProvider;
	}

	public static String getDomainNotFoundPage() {
		return domainNotFoundPage;
	}
	
	public static String getSyncTsFormat () {
		return syncTsFormat;
	}

	public static boolean getEnableUTF8Encoding() {
		return enableUTF8Encoding;
	}
}
