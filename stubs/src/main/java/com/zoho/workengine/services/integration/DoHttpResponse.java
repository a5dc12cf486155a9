// Stand-in for the platform's HTTP response: wraps the httpclient response and reads its body once, within a size limit.
package com.zoho.workengine.services.integration;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class DoHttpResponse implements CloseableHttpResponse {

	/** Default limit of a response body: 5 MB. */
	public static final int CONTENT_LENGTH_LIMIT = 5 * 1024 * 1024;

	private final String url;
	private final CloseableHttpResponse response;
	private final DoHttpRequest.ResponseType responseType;
	private final String responseDecoding;
	private final int contentLengthLimit;
	private boolean read;
	private Object body;

	DoHttpResponse(String url, CloseableHttpResponse response, DoHttpRequest.ResponseType responseType, String responseDecoding, int contentLengthLimit) {
		this.url = url;
		this.response = response instanceof DoHttpResponse ? ((DoHttpResponse) response).response : response;
		this.responseType = responseType == null ? DoHttpRequest.ResponseType.DEFAULT : responseType;
		this.responseDecoding = responseDecoding;
		this.contentLengthLimit = contentLengthLimit;
	}

	/** Reads the body of the response now; the flag and the logger change nothing here. */
	public static DoHttpResponse getInstance(String url, CloseableHttpResponse response, DoHttpRequest.ResponseType responseType, String responseDecoding, int contentLengthLimit, boolean readNow, Object webhookLogger) throws IOException {
		DoHttpResponse doHttpResponse = new DoHttpResponse(url, response, responseType, responseDecoding, contentLengthLimit);
		doHttpResponse.readBody();
		return doHttpResponse;
	}

	private void readBody() throws IOException {
		if (read) {
			return;
		}
		HttpEntity entity = response.getEntity();
		byte[] bytes = HttpSupport.read(entity, contentLengthLimit);
		read = true;
		if (responseType == DoHttpRequest.ResponseType.FILE) {
			body = bytes;
		} else {
			body = new String(bytes, HttpSupport.charset(entity, responseDecoding));
		}
	}

	/** The body: text, or the raw bytes for ResponseType.FILE. */
	public Object getBody() {
		try {
			readBody();
		} catch (IOException e) {
			throw new IllegalStateException("Could not read the response of " + url, e);
		}
		return body;
	}

	/** A JSON body as a map or a list, any other body as getBody gives it. */
	public Object getFormattedResponse() {
		Object value = getBody();
		return value instanceof String ? HttpSupport.format((String) value) : value;
	}

	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	public Map<String, String> getHeaders() {
		return HttpSupport.headers(response);
	}

	public String getUrl() {
		return url;
	}

	@Override
	public StatusLine getStatusLine() {
		return response.getStatusLine();
	}

	@Override
	public void setStatusLine(StatusLine statusline) {
		response.setStatusLine(statusline);
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code) {
		response.setStatusLine(ver, code);
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		response.setStatusLine(ver, code, reason);
	}

	@Override
	public void setStatusCode(int code) {
		response.setStatusCode(code);
	}

	@Override
	public void setReasonPhrase(String reason) {
		response.setReasonPhrase(reason);
	}

	@Override
	public HttpEntity getEntity() {
		return response.getEntity();
	}

	@Override
	public void setEntity(HttpEntity entity) {
		response.setEntity(entity);
	}

	@Override
	public Locale getLocale() {
		return response.getLocale();
	}

	@Override
	public void setLocale(Locale loc) {
		response.setLocale(loc);
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return response.getProtocolVersion();
	}

	@Override
	public boolean containsHeader(String name) {
		return response.containsHeader(name);
	}

	@Override
	public Header[] getHeaders(String name) {
		return response.getHeaders(name);
	}

	@Override
	public Header getFirstHeader(String name) {
		return response.getFirstHeader(name);
	}

	@Override
	public Header getLastHeader(String name) {
		return response.getLastHeader(name);
	}

	@Override
	public Header[] getAllHeaders() {
		return response.getAllHeaders();
	}

	@Override
	public void addHeader(Header header) {
		response.addHeader(header);
	}

	@Override
	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}

	@Override
	public void setHeader(Header header) {
		response.setHeader(header);
	}

	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void setHeaders(Header[] headers) {
		response.setHeaders(headers);
	}

	@Override
	public void removeHeader(Header header) {
		response.removeHeader(header);
	}

	@Override
	public void removeHeaders(String name) {
		response.removeHeaders(name);
	}

	@Override
	public HeaderIterator headerIterator() {
		return response.headerIterator();
	}

	@Override
	public HeaderIterator headerIterator(String name) {
		return response.headerIterator(name);
	}

	@Override
	public HttpParams getParams() {
		return response.getParams();
	}

	@Override
	public void setParams(HttpParams params) {
		response.setParams(params);
	}

	@Override
	public void close() throws IOException {
		response.close();
	}
}
