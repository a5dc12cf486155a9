// Stand-in for the platform's OAuth 2.0 client: no OAuth provider is reachable from here, so a refresh answers an error.
package com.zoho.workengine.services.integration;

import org.json.JSONObject;

public class OAuth20 {

	private final OAuthMetaParams metaParams;

	public OAuth20(OAuthMetaParams metaParams) {
		this.metaParams = metaParams;
	}

	/** Answers {"error": ...}; the stored token stays as it is. */
	public JSONObject refreshAccessToken(JSONObject connectionDetails) {
		return new JSONObject().put("error", "No OAuth provider is available to refresh the token of " + metaParams.getServiceLinkName());
	}
}
