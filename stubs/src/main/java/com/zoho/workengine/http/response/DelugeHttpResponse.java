// Stand-in for the platform's HTTP response of the invoke tasks: status, headers and the body that was read.
package com.zoho.workengine.http.response;

import com.zoho.workengine.services.integration.HttpSupport;

import java.util.Map;

public class DelugeHttpResponse {

	private final int statusCode;
	private final Map<String, String> headers;
	private final Object body;

	public DelugeHttpResponse(int statusCode, Map<String, String> headers, Object body) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/** The body as text, or as bytes when the response format was FILE. */
	public Object getBody() {
		return body;
	}

	/** A JSON body as a map or a list, any other body as it is. */
	public Object getFormattedResponse() {
		return body instanceof String ? HttpSupport.format((String) body) : body;
	}
}
