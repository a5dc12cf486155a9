// Stand-in for the platform's OAuth settings of a service: its link name and its description.
package com.zoho.workengine.services.integration;

import org.json.JSONObject;

public class OAuthMetaParams {

	private final String serviceLinkName;
	private final JSONObject serviceDetails;

	public OAuthMetaParams(String serviceLinkName, JSONObject serviceDetails) {
		this.serviceLinkName = serviceLinkName;
		this.serviceDetails = serviceDetails;
	}

	public String getServiceLinkName() {
		return serviceLinkName;
	}

	public JSONObject getServiceDetails() {
		return serviceDetails;
	}
}
