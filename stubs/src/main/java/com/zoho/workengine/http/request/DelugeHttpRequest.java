// Stand-in for the platform's HTTP request of the invoke tasks: sends it with Apache httpclient and reads the whole response.
package com.zoho.workengine.http.request;

import com.zoho.workengine.http.exception.DelugeHttpException;
import com.zoho.workengine.http.response.DelugeHttpResponse;
import com.zoho.workengine.services.integration.HttpSupport;
import com.zoho.workengine.services.integration.Proxy;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.SizeLimitExceededException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;

public class DelugeHttpRequest {

	public enum HttpMethod {
		GET, POST, PUT, DELETE, PATCH
	}

	/** Custom DELETE that may carry a body. */
	private static final class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		HttpDeleteWithBody(String url) {
			setURI(java.net.URI.create(url));
		}

		@Override
		public String getMethod() {
			return HttpDelete.METHOD_NAME;
		}
	}

	private final String url;
	private final HttpMethod method;
	private final Map<String, String> headers;
	private final Map<String, Object> queryParameters;
	private final DelugeHttpEntity body;
	private final String responseType;
	private final String responseDecoding;
	private final int contentLengthLimit;
	private Integer socketTimeout;
	private Proxy proxy;

	public DelugeHttpRequest(String url, HttpMethod method, Map<String, String> headers, Map<String, Object> queryParameters, DelugeHttpEntity body, String responseType, String responseDecoding, int contentLengthLimit) {
		this.url = url;
		this.method = method;
		this.headers = new LinkedHashMap<>(headers);
		this.queryParameters = queryParameters;
		this.body = body;
		this.responseType = responseType;
		this.responseDecoding = responseDecoding;
		this.contentLengthLimit = contentLengthLimit;
	}

	public void setSocketTimeout(Integer socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public DelugeHttpResponse execute() throws DelugeHttpException {
		HttpRequestBase request;
		try {
			String target = HttpSupport.withQuery(url.trim(), queryParameters);
			request = newRequest(target, body != null);
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new DelugeHttpException("Invalid URL: " + url, e);
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getKey() != null && header.getValue() != null) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		if (body != null && body.getEntity() != null && request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = body.getEntity();
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
			if (entity.getContentType() != null && entity.getContentType().getValue().startsWith("multipart/")) {
				request.removeHeaders("Content-Type");
			}
		}
		try (CloseableHttpResponse response = HttpSupport.client().execute(request, HttpSupport.prepare(request, socketTimeout, proxy))) {
			HttpEntity entity = response.getEntity();
			byte[] bytes = HttpSupport.read(entity, contentLengthLimit);
			Object content = "FILE".equalsIgnoreCase(responseType) ? bytes : new String(bytes, HttpSupport.charset(entity, responseDecoding));
			return new DelugeHttpResponse(response.getStatusLine().getStatusCode(), HttpSupport.headers(response), content);
		} catch (ConnectTimeoutException e) {
			throw new DelugeHttpException(DelugeHttpException.DelugeHttpExceptionMessages.CONNECTION_TIMEOUT, e);
		} catch (SocketTimeoutException e) {
			throw new DelugeHttpException(DelugeHttpException.DelugeHttpExceptionMessages.SOCKET_TIMEOUT, e);
		} catch (IOException e) {
			if (e.getCause() instanceof SizeLimitExceededException) {
				throw new DelugeHttpException(DelugeHttpException.DelugeHttpExceptionMessages.RESPONSE_SIZE_EXCEEDED, e.getCause());
			}
			throw new DelugeHttpException(e.getMessage() != null ? e.getMessage() : DelugeHttpException.DelugeHttpExceptionMessages.REQUEST_FAILED.getErrorMessage(), e);
		}
	}

	private HttpRequestBase newRequest(String target, boolean hasBody) {
		switch (method) {
		case POST:
			return new HttpPost(target);
		case PUT:
			return new HttpPut(target);
		case PATCH:
			return new HttpPatch(target);
		case DELETE:
			return hasBody ? new HttpDeleteWithBody(target) : new HttpDelete(target);
		default:
			return new HttpGet(target);
		}
	}
}
