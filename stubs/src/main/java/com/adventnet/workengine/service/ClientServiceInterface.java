// Stand-in for the platform's service hooks of the engine: product mode, proxy, caches, mail addresses and logging, as the callers use them.
package com.adventnet.workengine.service;

import com.zoho.workengine.services.connection.ConnectionInterface;
import com.zoho.workengine.services.integration.Proxy;

import java.util.Map;

import org.json.JSONObject;

public interface ClientServiceInterface {

	/** True when the engine runs as the standalone runtime rather than inside the form application. */
	boolean isDRESpecific();

	boolean isCacheEnabled();

	boolean isExternalProxyPropertyEnabled();

	/** The platform's own domain suffix, e.g. ".example.com". */
	String getCreatorDomain();

	String getStaticDomainSuffix();

	ConnectionInterface getConnectionMeta();

	/** The proxy for a request to the URL, or null when none applies. */
	Proxy getProxyDetails(boolean proxyRequired, String url);

	/** "mysql" or "postgres". */
	String getDBType();

	/** The host's MySQL query template; its type is the engine's SQLQueryTemplate. */
	<T> T getMySqlQueryTemplate();

	/** Reports an event with its details to the monitoring side. */
	void raisePredictEvent(String eventName, Map<Object, Object> details);

	void addCustomLogs(String key, Object value);

	void removeCustomLogs(String key);

	/** The plan of the account; null when no plan is on record. */
	String getPlanVersion(Long zuid);

	Object getZohoSpaceId();

	/** Throws the parser's PopulateException ("invalidEmailAddFormat") when the text is no mail address. */
	void validateFromAddress(String emailAddress);

	/** "name" and "address" of a mail address written as "Name &lt;address&gt;" or as a bare address. */
	JSONObject getNameAndMailId(String emailAddress);

	/** The domain part of a mail address. */
	String getMailDomain(String emailAddress);
}
