// Stand-in for the host's connection checks: a connection must exist to be used.
package com.zoho.creator.iengine.util;

import com.zoho.creator.iengine.dao.connection.ZCConnection;
import com.zoho.creator.iengine.exception.ValidationException;

import org.json.JSONObject;

public class IntegrationUtil {

	public static void validateConnection(Long appId, ZCConnection connection) throws ValidationException {
		if (connection == null || connection.getConnectionLinkName() == null) {
			throw new ValidationException("No such connection", new JSONObject().put("appId", String.valueOf(appId)).put("reason", "connection not found"));
		}
	}
}
