// Stand-in for the platform's Clickatell sender: the message as "to" and "content" fields.
package com.zoho.workengine.services.integration;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClickatellSMS extends SmsGatewayService {

	private final String to;
	private final String message;

	public ClickatellSMS(String to, String message) {
		super("com.zoho.workengine.sms.clickatell.url");
		this.to = to;
		this.message = message;
	}

	@Override
	protected Map<String, String> messageFields() {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("to", to);
		fields.put("content", message);
		return fields;
	}
}
