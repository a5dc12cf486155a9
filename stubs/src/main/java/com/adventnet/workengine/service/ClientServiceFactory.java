// Stand-in for the platform's service factory: hands out one ClientServiceInterface whose settings come from Configuration.
package com.adventnet.workengine.service;

import com.zoho.conf.Configuration;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.services.connection.ConnectionInterface;
import com.zoho.workengine.services.connection.DefaultConnectionMeta;
import com.zoho.workengine.services.integration.Proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ClientServiceFactory {

	private static final ClientServiceInterface INSTANCE = new ConfiguredClientService();

	public static ClientServiceInterface getInstance() {
		return INSTANCE;
	}

	/** The service hooks as the settings in configuration.properties give them. */
	static class ConfiguredClientService implements ClientServiceInterface {

		static final String PREFIX = "com.zoho.workengine.";
		private static final Logger LOGGER = Logger.getLogger(ClientServiceFactory.class.getName());
		private static final Pattern ADDRESS = Pattern.compile("^[^@\\s<>\"]+@[^@\\s<>\"]+\\.[^@\\s<>\"]+$");
		private static final Pattern NAMED_ADDRESS = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^<>]+)>\\s*$");

		private final ConnectionInterface connectionMeta = new DefaultConnectionMeta();
		private final Map<String, Object> customLogs = new ConcurrentHashMap<>();

		@Override
		public boolean isDRESpecific() {
			return Configuration.getBoolean(PREFIX + "dre_specific");
		}

		@Override
		public boolean isCacheEnabled() {
			return Configuration.getBoolean(PREFIX + "cache.enabled");
		}

		@Override
		public boolean isExternalProxyPropertyEnabled() {
			return Configuration.getBoolean(PREFIX + "proxy.external");
		}

		@Override
		public String getCreatorDomain() {
			return value("domain", ".localhost");
		}

		@Override
		public String getStaticDomainSuffix() {
			return value("static.domain", getCreatorDomain());
		}

		@Override
		public ConnectionInterface getConnectionMeta() {
			return connectionMeta;
		}

		@Override
		public Proxy getProxyDetails(boolean proxyRequired, String url) {
			return proxyRequired && Proxy.isProxyRequired(url) ? Proxy.getConfigured() : null;
		}

		@Override
		public String getDBType() {
			return value("db.type", "postgres");
		}

		@Override
		public <T> T getMySqlQueryTemplate() {
			throw new IllegalStateException("No MySQL query template is registered with this service");
		}

		@Override
		public void raisePredictEvent(String eventName, Map<Object, Object> details) {
			LOGGER.log(Level.INFO, "Event {0}: {1}", new Object[] { eventName, details });
		}

		@Override
		public void addCustomLogs(String key, Object value) {
			if (key != null && value != null) {
				customLogs.put(key, value);
			}
		}

		@Override
		public void removeCustomLogs(String key) {
			if (key != null) {
				customLogs.remove(key);
			}
		}

		@Override
		public String getPlanVersion(Long zuid) {
			return null;
		}

		@Override
		public Object getZohoSpaceId() {
			return Configuration.getString(PREFIX + "space.id");
		}

		@Override
		public void validateFromAddress(String emailAddress) {
			String address = getNameAndMailId(emailAddress).getString("address");
			if (!ADDRESS.matcher(address).matches()) {
				throw new PopulateException("invalidEmailAddFormat", new String[] { emailAddress }, -1);
			}
		}

		@Override
		public JSONObject getNameAndMailId(String emailAddress) {
			JSONObject result = new JSONObject();
			String text = emailAddress == null ? "" : emailAddress.trim();
			Matcher named = NAMED_ADDRESS.matcher(text);
			if (named.matches()) {
				result.put("name", named.group(1).trim());
				result.put("address", named.group(2).trim());
			} else {
				result.put("name", "");
				result.put("address", text);
			}
			return result;
		}

		@Override
		public String getMailDomain(String emailAddress) {
			if (emailAddress == null || emailAddress.indexOf('@') < 0) {
				return null;
			}
			return emailAddress.substring(emailAddress.lastIndexOf('@') + 1).trim().toLowerCase();
		}

		private static String value(String key, String defaultValue) {
			String value = Configuration.getString(PREFIX + key);
			return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
		}
	}
}
