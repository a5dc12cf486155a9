// Stand-in for the platform's JSON conversions: a JSON object as a Java map.
package com.zoho.workengine.services.integration;

import java.util.HashMap;

import org.json.JSONObject;

public class Conversion {

	/** Nested objects become maps and arrays lists; null gives null. */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> jsonToMap(JSONObject json) {
		return json == null ? null : (HashMap<String, Object>) HttpSupport.toJava(json);
	}
}
