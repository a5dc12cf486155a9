// Stand-in for the platform's HTTP request: sends the request with Apache httpclient and hands back the live response.
package com.zoho.workengine.services.integration;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

public class DoHttpRequest {

	public enum HttpMethod {
		GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;

		/** True for the methods that carry a request body. */
		public static boolean isEntityEnclosingMethod(HttpMethod method) {
			return method == POST || method == PUT || method == PATCH;
		}

		HttpRequestBase newRequest(String url) {
			switch (this) {
			case POST:
				return new HttpPost(url);
			case PUT:
				return new HttpPut(url);
			case PATCH:
				return new HttpPatch(url);
			case DELETE:
				return new HttpDelete(url);
			case HEAD:
				return new HttpHead(url);
			case OPTIONS:
				return new HttpOptions(url);
			default:
				return new HttpGet(url);
			}
		}
	}

	public enum BodyType {
		FORMURLENCODED(HttpSupport.FORM_URLENCODED), MULTIPARTFORMDATA(HttpSupport.MULTIPART);

		private final String contentType;

		BodyType(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return contentType;
		}
	}

	/** How the response body is handed back: DEFAULT and TEXT as text, FILE as the raw bytes. */
	public enum ResponseType {
		DEFAULT, TEXT, FILE
	}

	private final String url;
	private final HttpMethod method;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private Map<?, ?> queryParameters;
	private Object body;
	private String bodyContentType;
	private int contentLengthLimit = DoHttpResponse.CONTENT_LENGTH_LIMIT;
	private boolean proxy;
	private String responseDecoding;
	private ResponseType responseType = ResponseType.DEFAULT;
	private Integer socketTimeout;

	public DoHttpRequest(String url, HttpMethod method, Map<String, String> headers) {
		this.url = url;
		this.method = method;
		if (headers != null) {
			this.headers.putAll(headers);
		}
	}

	/** enabledProperties and the logger are the caller's bookkeeping and change nothing here. */
	public DoHttpRequest(String url, HttpMethod method, Map<String, String> headers, Map<?, ?> queryParams, Object bodyData, String bodyContentType, int contentLengthLimit, Map<String, Object> enabledProperties, Object webhookLogger) {
		this(url, method, headers);
		this.queryParameters = queryParams;
		this.body = bodyData;
		this.bodyContentType = bodyContentType;
		this.contentLengthLimit = contentLengthLimit;
	}

	public void setRequestBody(Object body, String contentType) {
		this.body = body;
		this.bodyContentType = contentType;
	}

	public void setQueryParameters(Map<?, ?> queryParameters) {
		this.queryParameters = queryParameters;
	}

	/** Whether the configured proxy may be used; it is used only when Proxy.isProxyRequired says so for the URL. */
	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	public void setResponseDecoding(String responseDecoding) {
		this.responseDecoding = responseDecoding;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType == null ? ResponseType.DEFAULT : responseType;
	}

	public void setSocketTimeout(Integer socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/** Sends the request. The caller closes the response; its body is read on first use. */
	public DoHttpResponse execute() throws IOException {
		HttpRequestBase request;
		try {
			request = method.newRequest(HttpSupport.withQuery(url.trim(), queryParameters));
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Invalid URL: " + url, e);
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getKey() != null && header.getValue() != null) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = HttpSupport.toEntity(body, bodyContentType);
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
			if (entity.getContentType() != null && entity.getContentType().getValue().startsWith("multipart/")) {
				// the part boundary is only in the entity's own content type
				request.removeHeaders("Content-Type");
			}
		}
		Proxy configured = proxy && Proxy.isProxyRequired(url) ? Proxy.getConfigured() : null;
		HttpClientContext context = HttpSupport.prepare(request, socketTimeout, configured);
		CloseableHttpResponse response = HttpSupport.client().execute(request, context);
		return new DoHttpResponse(url, response, responseType, responseDecoding, contentLengthLimit);
	}
}
