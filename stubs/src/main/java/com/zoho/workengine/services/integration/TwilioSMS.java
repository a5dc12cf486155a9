// Stand-in for the platform's Twilio sender: the message as "From", "To" and "Body" fields.
package com.zoho.workengine.services.integration;

import java.util.LinkedHashMap;
import java.util.Map;

public class TwilioSMS extends SmsGatewayService {

	private final String from;
	private final String to;
	private final String message;

	public TwilioSMS(String from, String to, String message) {
		super("com.zoho.workengine.sms.twilio.url");
		this.from = from;
		this.to = to;
		this.message = message;
	}

	@Override
	protected Map<String, String> messageFields() {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("From", from);
		fields.put("To", to);
		fields.put("Body", message);
		return fields;
	}
}
