// Stand-in for the platform's connection metadata service: settings from Configuration and workengine.properties; sign-in is not available.
package com.zoho.workengine.services.connection;

import com.adventnet.workengine.util.URLUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class DefaultConnectionMeta implements ConnectionInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultConnectionMeta.class.getName());
	private static final String PREFIX = "com.zoho.workengine.";
	private static final Pattern ADDRESS = Pattern.compile("^[^@\\s<>\"]+@[^@\\s<>\"]+\\.[^@\\s<>\"]+$");
	private static final byte[] SIGNING_KEY = new byte[32];
	private static volatile Properties rebrand;

	static {
		new SecureRandom().nextBytes(SIGNING_KEY);
	}

	@Override
	public String getConfigurationProperty(String key) {
		return Configuration.getString(key);
	}

	@Override
	public String getRebrandValForKey(String key) {
		return rebrandProperties().getProperty(key);
	}

	@Override
	public String getIntegrationUrl(String key) {
		return rebrandProperties().getProperty(key);
	}

	@Override
	public String invokeAPIURL(String endpointKey) {
		String host = Configuration.getString(endpointKey);
		return host == null ? null : "https://" + host;
	}

	/** An HMAC of the current time under a key made when the process starts: "time-signature". */
	@Override
	public String getISCSignature() {
		String time = Long.toString(System.currentTimeMillis());
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
			byte[] signature = mac.doFinal(time.getBytes(StandardCharsets.UTF_8));
			return time + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getRemoteUserIpAddress() {
		return Configuration.getString(PREFIX + "remote_user_ip");
	}

	@Override
	public Long getOrg(Integer serviceNumber, String zuid) {
		return null;
	}

	@Override
	public void validateEmailAddress(List<String> emailAddresses) {
		if (emailAddresses == null) {
			return;
		}
		for (String address : emailAddresses) {
			if (address == null || !ADDRESS.matcher(address.trim()).matches()) {
				throw new IllegalArgumentException("Invalid mail address: " + address);
			}
		}
	}

	@Override
	public boolean isProxyEnabled(Long appId) {
		return Configuration.getBoolean(PREFIX + "mail.proxy.enabled");
	}

	@Override
	public boolean isNotificationEnabled(Long appId) {
		return Configuration.getBoolean(PREFIX + "mail.proxy.notification");
	}

	/** The comma separated addresses of the mail proxy setting. */
	@Override
	public List<String> getProxyValue(Long appId) {
		List<String> addresses = new ArrayList<>();
		String value = Configuration.getString(PREFIX + "mail.proxy.addresses");
		if (value != null) {
			for (String address : value.split(",")) {
				if (!address.trim().isEmpty()) {
					addresses.add(address.trim());
				}
			}
		}
		return addresses;
	}

	@Override
	public JSONObject generateAuthTokenByScope(String[] scopes, String userTicket) {
		return new JSONObject().put("error", "No authorisation service is available to issue tokens");
	}

	private static Properties rebrandProperties() {
		Properties properties = rebrand;
		if (properties == null) {
			properties = new Properties();
			File file = new File(URLUtil.rebrand_URL + "workengine.properties");
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.INFO, "Could not read " + file, e);
			}
			rebrand = properties;
		}
		return properties;
	}
}
