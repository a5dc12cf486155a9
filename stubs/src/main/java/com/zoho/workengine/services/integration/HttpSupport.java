// Stand-in helper shared by the platform's HTTP stand-ins: one pooled httpclient, request bodies built from script values, bodies read with a size limit.
package com.zoho.workengine.services.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.SizeLimitExceededException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpSupport {

	public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String MULTIPART = "multipart/form-data";
	public static final int DEFAULT_TIMEOUT_MILLIS = 40000;

	private static final CloseableHttpClient CLIENT = HttpClients.custom().useSystemProperties().setMaxConnTotal(50).setMaxConnPerRoute(10).build();

	private HttpSupport() {
	}

	public static CloseableHttpClient client() {
		return CLIENT;
	}

	/** Adds the query parameters to the URL; values are written as text. */
	public static String withQuery(String url, Map<?, ?> queryParams) throws URISyntaxException {
		if (queryParams == null || queryParams.isEmpty()) {
			return url;
		}
		URIBuilder builder = new URIBuilder(url);
		for (Map.Entry<?, ?> entry : queryParams.entrySet()) {
			if (entry.getKey() != null) {
				builder.addParameter(String.valueOf(entry.getKey()), asText(entry.getValue()));
			}
		}
		return builder.build().toString();
	}

	/** Timeouts, and the proxy when one is given; the context carries the proxy credentials. */
	public static HttpClientContext prepare(HttpRequestBase request, Integer socketTimeoutMillis, Proxy proxy) {
		int timeout = socketTimeoutMillis != null && socketTimeoutMillis > 0 ? socketTimeoutMillis : DEFAULT_TIMEOUT_MILLIS;
		RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout);
		HttpClientContext context = HttpClientContext.create();
		if (proxy != null) {
			HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
			config.setProxy(proxyHost);
			if (proxy.getUserName() != null) {
				CredentialsProvider credentials = new BasicCredentialsProvider();
				credentials.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(proxy.getUserName(), proxy.getPassword()));
				context.setCredentialsProvider(credentials);
			}
		}
		request.setConfig(config.build());
		return context;
	}

	/**
	 * The request body for a value: a map becomes form fields or multipart parts, a list of KeyValue multipart
	 * parts, a string text, a byte array or a file binary data. The content type picks the form.
	 */
	public static HttpEntity toEntity(Object body, String contentType) {
		if (body == null) {
			return null;
		}
		String mime = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
		if (FORM_URLENCODED.equals(mime) && body instanceof Map) {
			List<NameValuePair> pairs = new ArrayList<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
				pairs.add(new BasicNameValuePair(String.valueOf(entry.getKey()), asText(entry.getValue())));
			}
			return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
		}
		if ((mime == null || mime.startsWith("multipart/")) && (body instanceof Map || body instanceof List)) {
			return multipart(body);
		}
		ContentType type = contentType(contentType);
		if (body instanceof byte[]) {
			return new ByteArrayEntity((byte[]) body, type == null ? ContentType.APPLICATION_OCTET_STREAM : type);
		}
		byte[] fileBytes = fileBytes(body);
		if (fileBytes != null) {
			return new ByteArrayEntity(fileBytes, type == null ? ContentType.APPLICATION_OCTET_STREAM : type);
		}
		if (type == null) {
			type = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
		} else if (type.getCharset() == null) {
			type = type.withCharset(StandardCharsets.UTF_8);
		}
		return new StringEntity(asText(body), type);
	}

	private static HttpEntity multipart(Object body) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);
		if (body instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
				addPart(builder, String.valueOf(entry.getKey()), entry.getValue());
			}
		} else {
			int index = 0;
			for (Object part : (List<?>) body) {
				if (part instanceof KeyValue) {
					addPart(builder, ((KeyValue) part).getKey(), ((KeyValue) part).getValue());
				} else {
					addPart(builder, fileName(part) != null ? "file" : "part" + index, part);
				}
				index++;
			}
		}
		return builder.build();
	}

	private static void addPart(MultipartEntityBuilder builder, String name, Object value) {
		if (value instanceof ContentBody) {
			builder.addPart(name, (ContentBody) value);
		} else if (value instanceof byte[]) {
			builder.addBinaryBody(name, (byte[]) value, ContentType.APPLICATION_OCTET_STREAM, name);
		} else if (value instanceof Map && ((Map<?, ?>) value).containsKey("content")) {
			Map<?, ?> text = (Map<?, ?>) value;
			String mime = text.get("contentType") != null ? String.valueOf(text.get("contentType")) : ContentType.TEXT_PLAIN.getMimeType();
			String charset = text.get("encodingType") != null ? String.valueOf(text.get("encodingType")) : StandardCharsets.UTF_8.name();
			builder.addTextBody(name, asText(text.get("content")), ContentType.create(mime, charset));
		} else {
			byte[] bytes = fileBytes(value);
			if (bytes != null) {
				String fileName = fileName(value);
				builder.addBinaryBody(name, bytes, ContentType.APPLICATION_OCTET_STREAM, fileName != null ? fileName : name);
			} else {
				builder.addTextBody(name, asText(value), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
			}
		}
	}

	private static ContentType contentType(String contentType) {
		if (contentType == null || contentType.trim().isEmpty()) {
			return null;
		}
		try {
			return ContentType.parse(contentType);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Text form of a value: maps and lists as JSON, anything else through toString; null as "". */
	public static String asText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value).toString();
		}
		if (value instanceof List) {
			return new JSONArray((List<?>) value).toString();
		}
		return value.toString();
	}

	/** The bytes of a file value: any object with a public getContentByteArray() or getByte() method. */
	public static byte[] fileBytes(Object value) {
		Object bytes = call(value, "getContentByteArray");
		if (bytes == null) {
			bytes = call(value, "getByte");
		}
		return bytes instanceof byte[] ? (byte[]) bytes : null;
	}

	/** The name of a file value (getName() or getFileName()), or null when it is none. */
	public static String fileName(Object value) {
		if (value == null || fileBytes(value) == null) {
			return null;
		}
		Object name = call(value, "getName");
		if (name == null) {
			name = call(value, "getFileName");
		}
		return name == null ? null : name.toString();
	}

	private static Object call(Object target, String method) {
		if (target == null || target instanceof String || target instanceof Map || target instanceof List) {
			return null;
		}
		try {
			Method m = target.getClass().getMethod(method);
			return m.getParameterCount() == 0 ? m.invoke(target) : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** Reads the whole entity; more than limit bytes (when limit is positive) fails with a SizeLimitExceededException cause. */
	public static byte[] read(HttpEntity entity, int limit) throws IOException {
		if (entity == null) {
			return new byte[0];
		}
		try (InputStream in = entity.getContent()) {
			if (in == null) {
				return new byte[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				total += read;
				if (limit > 0 && total > limit) {
					throw new IOException("Response exceeds " + limit + " bytes", new SizeLimitExceededException("Response exceeds " + limit + " bytes"));
				}
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	/** The named decoding when it is a known charset, else the charset of the entity, else UTF-8. */
	public static Charset charset(HttpEntity entity, String decoding) {
		if (decoding != null && !decoding.trim().isEmpty() && Charset.isSupported(decoding.trim())) {
			return Charset.forName(decoding.trim());
		}
		ContentType type = entity == null ? null : ContentType.get(entity);
		return type != null && type.getCharset() != null ? type.getCharset() : StandardCharsets.UTF_8;
	}

	/** Response headers by name; a repeated header keeps its last value. */
	public static Map<String, String> headers(HttpResponse response) {
		Map<String, String> headers = new LinkedHashMap<>();
		for (Header header : response.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		return headers;
	}

	/** JSON object text as a map, JSON array text as a list, any other text as it is. */
	public static Object format(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		try {
			if (trimmed.startsWith("{")) {
				return toJava(new JSONObject(trimmed));
			}
			if (trimmed.startsWith("[")) {
				return toJava(new JSONArray(trimmed));
			}
		} catch (RuntimeException e) {
			return text;
		}
		return text;
	}

	/** JSON values as HashMap, ArrayList and plain Java values. */
	public static Object toJava(Object json) {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			HashMap<Object, Object> map = new LinkedHashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		return json == JSONObject.NULL ? null : json;
	}

	/** Parses JSON text into Java values; null when the text is not JSON. */
	public static Object parseJson(String text) {
		if (text == null) {
			return null;
		}
		try {
			return toJava(new JSONTokener(text.trim()).nextValue());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
