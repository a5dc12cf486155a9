// Stand-in for the platform's SMS sender: a message to one gateway, sent with the authorisation of a connection.
package com.zoho.workengine.services.integration;

import java.util.Map;

public interface SendSmsService {

	/** The gateway URL that the connection authorises. */
	String getAPIUrl();

	/** The connection's authorisation: "urlString", "headerMap" and "requestMap" entries. */
	void setAuthorization(Map<String, Object> authorization);

	void sendSMS();

	/** Why the last send failed, or null after a send that succeeded. */
	String getErrorMsg();
}
