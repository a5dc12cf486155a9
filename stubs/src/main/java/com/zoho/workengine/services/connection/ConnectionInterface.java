// Stand-in for the platform's connection metadata service: URLs, settings, mail checks and sign-in of the host platform.
package com.zoho.workengine.services.connection;

import java.util.List;

import org.json.JSONObject;

public interface ConnectionInterface {

	/** A server setting by name, or null. */
	String getConfigurationProperty(String key);

	/** A value of the rebranding settings (workengine.properties), or null. */
	String getRebrandValForKey(String key);

	/** The base URL of an integration by its key, or null. */
	String getIntegrationUrl(String key);

	/** The full base URL of an invokeapi endpoint named by its key. */
	String invokeAPIURL(String endpointKey);

	/** Signature that internal service calls carry. */
	String getISCSignature();

	String getRemoteUserIpAddress();

	/** The organisation of an account in a related service, or null when none is known. */
	Long getOrg(Integer serviceNumber, String zuid);

	/** Throws IllegalArgumentException for an address that is not a mail address. */
	void validateEmailAddress(List<String> emailAddresses);

	/** Whether mail of the application goes to the configured proxy addresses instead of its recipients. */
	boolean isProxyEnabled(Long appId);

	boolean isNotificationEnabled(Long appId);

	List<String> getProxyValue(Long appId);

	/** Tokens for the scopes, or a JSON object with an "error" key. */
	JSONObject generateAuthTokenByScope(String[] scopes, String userTicket);
}
