// Stand-in for the platform's helpers of calls to its own services: service-team parameters and the caller's address.
package com.zoho.workengine.services.integration;

import com.adventnet.workengine.message.ClientInterface;
import com.adventnet.workengine.service.ClientServiceFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractInternalService {

	/** The entry under key (such as "headers") of the named service's settings; an empty map when there is none. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> getServiceTeamParams(String serviceName, Map<String, Map> serviceTeamDetails, String key) {
		Map<String, String> params = new HashMap<>();
		if (serviceTeamDetails == null) {
			return params;
		}
		for (Map.Entry<String, Map> entry : serviceTeamDetails.entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(serviceName) && entry.getValue() != null && entry.getValue().get(key) instanceof Map) {
				params.putAll((Map<String, String>) entry.getValue().get(key));
				break;
			}
		}
		return params;
	}

	/** Adds "remote_user_ip" with the caller's address and its signature, when the address is known. */
	public static void setSignedRemoteIP(ClientInterface clientInterface, Map<String, String> headers) {
		String ip = ClientServiceFactory.getInstance().getConnectionMeta().getRemoteUserIpAddress();
		if (ip != null && headers != null) {
			headers.put("remote_user_ip", ip + ";" + ClientServiceFactory.getInstance().getConnectionMeta().getISCSignature());
		}
	}
}
