// Stand-in helper of the SMS senders: posts the message as a form to the gateway URL set in Configuration, with the connection's authorisation.
package com.zoho.workengine.services.integration;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SmsGatewayService implements SendSmsService {

	private final String urlKey;
	private Map<String, Object> authorization;
	private String errorMsg;

	protected SmsGatewayService(String urlKey) {
		this.urlKey = urlKey;
	}

	/** The form fields the gateway takes for one message. */
	protected abstract Map<String, String> messageFields();

	@Override
	public String getAPIUrl() {
		return Configuration.getString(urlKey);
	}

	@Override
	public void setAuthorization(Map<String, Object> authorization) {
		this.authorization = authorization;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void sendSMS() {
		errorMsg = null;
		String url = authorization != null && authorization.get("urlString") != null ? (String) authorization.get("urlString") : getAPIUrl();
		if (url == null) {
			errorMsg = "No SMS gateway URL is set (" + urlKey + ")";
			return;
		}
		Map<String, String> headers = new LinkedHashMap<>();
		Map<Object, Object> form = new LinkedHashMap<>(messageFields());
		if (authorization != null) {
			if (authorization.get("headerMap") instanceof Map) {
				headers.putAll((Map<String, String>) authorization.get("headerMap"));
			}
			if (authorization.get("requestMap") instanceof Map) {
				form.putAll((Map<Object, Object>) authorization.get("requestMap"));
			}
		}
		DoHttpRequest request = new DoHttpRequest(url, DoHttpRequest.HttpMethod.POST, headers);
		request.setRequestBody(form, DoHttpRequest.BodyType.FORMURLENCODED.getContentType());
		request.setProxy(true);
		try (DoHttpResponse response = request.execute()) {
			if (response.getStatusCode() >= 300) {
				errorMsg = "SMS gateway answered " + response.getStatusCode() + ": " + response.getBody();
			}
		} catch (IOException | RuntimeException e) {
			errorMsg = "SMS gateway not reachable: " + e.getMessage();
		}
	}

	@Override
	public String getErrorMsg() {
		return errorMsg;
	}
}
