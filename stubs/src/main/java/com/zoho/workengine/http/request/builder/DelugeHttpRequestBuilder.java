// Stand-in for the platform's request builder of the invoke tasks: collects URL, method, headers, parameters and body into a DelugeHttpRequest.
package com.zoho.workengine.http.request.builder;

import com.zoho.workengine.http.request.DelugeHttpEntity;
import com.zoho.workengine.http.request.DelugeHttpRequest;
import com.zoho.workengine.services.integration.DoHttpResponse;
import com.zoho.workengine.services.integration.HttpSupport;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.ContentType;

public class DelugeHttpRequestBuilder {

	private final Object executionReferencer;
	private String url;
	private DelugeHttpRequest.HttpMethod type = DelugeHttpRequest.HttpMethod.GET;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, Object> parameters = new LinkedHashMap<>();
	private String connectionLinkName;
	private DelugeHttpEntity body;
	private String responseType;
	private String responseDecoding;

	private DelugeHttpRequestBuilder(Object executionReferencer) {
		this.executionReferencer = executionReferencer;
	}

	/** The execution context is kept for the caller; the request needs nothing from it. */
	public static DelugeHttpRequestBuilder create(Object executionReferencer) {
		return new DelugeHttpRequestBuilder(executionReferencer);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The method by name, in any case. */
	public void setType(String type) {
		this.type = DelugeHttpRequest.HttpMethod.valueOf(type.trim().toUpperCase(Locale.ROOT));
	}

	/** A map of headers; null adds nothing. Values are written as text. */
	public void addHeaders(Object headers) {
		if (headers instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) headers).entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					this.headers.put(String.valueOf(entry.getKey()), HttpSupport.asText(entry.getValue()));
				}
			}
		}
	}

	/** A map of request parameters; null adds nothing. */
	public void addParameters(Object parameters) {
		if (parameters instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) parameters).entrySet()) {
				if (entry.getKey() != null) {
					this.parameters.put(String.valueOf(entry.getKey()), entry.getValue());
				}
			}
		}
	}

	/** Recorded with the request; authorising through a connection is the host's part and is not done here. */
	public void setConnectionLinkName(String connectionLinkName) {
		this.connectionLinkName = connectionLinkName;
	}

	public String getConnectionLinkName() {
		return connectionLinkName;
	}

	public void addBody(DelugeHttpEntity body) {
		this.body = body;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public void setResponseDecoding(String responseDecoding) {
		this.responseDecoding = responseDecoding;
	}

	public Object getExecutionReferencer() {
		return executionReferencer;
	}

	/**
	 * Parameters go in the query string, except for a POST, PUT or PATCH without a body, where they are
	 * sent as a form.
	 */
	public DelugeHttpRequest build() {
		DelugeHttpEntity requestBody = body;
		Map<String, Object> query = parameters;
		boolean enclosing = type == DelugeHttpRequest.HttpMethod.POST || type == DelugeHttpRequest.HttpMethod.PUT || type == DelugeHttpRequest.HttpMethod.PATCH;
		if (requestBody == null && enclosing && !parameters.isEmpty()) {
			requestBody = new DelugeHttpEntity(HttpSupport.toEntity(parameters, ContentType.APPLICATION_FORM_URLENCODED.getMimeType()));
			query = null;
		}
		return newRequest(requestBody, query);
	}

	/** Parameters always go in the query string. */
	public DelugeHttpRequest invokeAPIbuild() {
		return newRequest(body, parameters);
	}

	private DelugeHttpRequest newRequest(DelugeHttpEntity requestBody, Map<String, Object> query) {
		if (url == null) {
			throw new IllegalStateException("No URL for the request");
		}
		return new DelugeHttpRequest(url, type, headers, query, requestBody, responseType, responseDecoding, DoHttpResponse.CONTENT_LENGTH_LIMIT);
	}
}
