// Stand-in for the platform's host interface of an execution: the account, application and switches that the host hands to the engine.
package com.adventnet.workengine.message;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ClientInterface {

	Long getAppId();

	String getAppLinkName();

	Long getAdminZUID();

	Long getSuperAdminZuid();

	Long getIscZuid();

	Long getScopeId();

	int getServiceConstant();

	/** The engine's SystemProperties of this execution. */
	<T> T getSystemProperties();

	/** Allowed URLs, each a map with "url" and "type" (the upper-case HTTP method). */
	List<Map<String, String>> getWhitelistedURLs();

	JSONObject getServiceTeamHeaders();

	/** Per service name, its settings such as "headers" and "hostname". */
	Map<String, Map> getServiceTeamIntegrationDetails();

	Map getZiaPortalInfo();

	/** Runs a shell script of the host; the result carries its output. */
	Map<String, Object> executeScript(String fileName, List<String> arguments);

	boolean isDebugDetail();

	boolean isInsertResetBehaviorEnabled();

	boolean isNewLinePropertyEnabled();

	boolean isParseEscapeCharactersPropertyEnabled();

	boolean isZeptomailEnabled();

	boolean isVerifiedFromAddress(String emailAddress);

	boolean needsEmailReplacement(String fromAddress);
}
