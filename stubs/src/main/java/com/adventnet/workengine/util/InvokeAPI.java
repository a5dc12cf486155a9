// Stand-in for the platform's API helpers of the packaged service functions: plain HTTP calls and readers of JSON and XML answers.
package com.adventnet.workengine.util;

import com.zoho.workengine.services.integration.DoHttpRequest;
import com.zoho.workengine.services.integration.DoHttpResponse;
import com.zoho.workengine.services.integration.HttpSupport;
import com.zoho.workengine.services.integration.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InvokeAPI {

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy HH:mm", "MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy HH:mm", "yyyy-MM-dd", "dd-MMM-yyyy", "MM/dd/yyyy" };

	/**
	 * Uploads a file ("filename" and "filecontent" of the file details) as the part "content", with the
	 * parameters as text parts, and answers the response text.
	 */
	public static String attachFile(Hashtable<?, ?> fileDetail, String url, HashMap<?, ?> params, Map<String, String> headers) throws IOException {
		if (url == null) {
			throw new IOException("No URL to upload the file to");
		}
		List<KeyValue> parts = new ArrayList<>();
		if (params != null) {
			for (Map.Entry<?, ?> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					parts.add(new KeyValue(String.valueOf(entry.getKey()), HttpSupport.asText(entry.getValue())));
				}
			}
		}
		if (fileDetail != null && fileDetail.get("filecontent") instanceof byte[]) {
			String name = fileDetail.get("filename") != null ? String.valueOf(fileDetail.get("filename")) : "file";
			parts.add(new KeyValue("content", new ByteArrayBody((byte[]) fileDetail.get("filecontent"), ContentType.APPLICATION_OCTET_STREAM, name)));
		}
		DoHttpRequest request = new DoHttpRequest(url, DoHttpRequest.HttpMethod.POST, headers);
		request.setRequestBody(parts, ContentType.MULTIPART_FORM_DATA.getMimeType());
		return send(request);
	}

	/** Posts the parameters as a form; the answer is not read. */
	public static void makeInvoiceOpen(String url, HashMap<?, ?> params) {
		try {
			post(url, params);
		} catch (IOException e) {
			throw new IllegalStateException("Request to " + url + " failed: " + e.getMessage(), e);
		}
	}

	/** Posts the parameters as a form and answers the response text; nested maps are sent as JSON. */
	public static Object addCustomer(String url, HashMap<?, ?> params, boolean isJson) {
		try {
			return post(url, params);
		} catch (IOException e) {
			throw new IllegalStateException("Request to " + url + " failed: " + e.getMessage(), e);
		}
	}

	private static String post(String url, Map<?, ?> params) throws IOException {
		DoHttpRequest request = new DoHttpRequest(url, DoHttpRequest.HttpMethod.POST, null);
		Map<Object, Object> form = new LinkedHashMap<>();
		if (params != null) {
			for (Map.Entry<?, ?> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					form.put(entry.getKey(), entry.getValue());
				}
			}
		}
		request.setRequestBody(form, DoHttpRequest.BodyType.FORMURLENCODED.getContentType());
		return send(request);
	}

	private static String send(DoHttpRequest request) throws IOException {
		try (DoHttpResponse response = request.execute()) {
			Object body = response.getBody();
			return body instanceof String ? (String) body : null;
		}
	}

	/**
	 * The answer as a map: a JSON object as its keys, XML as the text of every leaf element by tag name
	 * (a later element of the same name replaces an earlier one). Text that is neither gives an empty map.
	 */
	public static HashMap<Object, Object> getNodevalue(String response) {
		HashMap<Object, Object> values = new LinkedHashMap<>();
		if (response == null) {
			return values;
		}
		Object json = HttpSupport.parseJson(response);
		if (json instanceof Map) {
			values.putAll((Map<?, ?>) json);
			return values;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(response.trim().getBytes(StandardCharsets.UTF_8)));
			collectLeaves(document.getDocumentElement(), values);
		} catch (Exception e) {
			// not XML either
		}
		return values;
	}

	private static void collectLeaves(Element element, Map<Object, Object> values) {
		NodeList children = element.getChildNodes();
		boolean leaf = true;
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				leaf = false;
				collectLeaves((Element) children.item(i), values);
			}
		}
		if (leaf) {
			values.put(element.getTagName(), element.getTextContent().trim());
		}
	}

	/** A JSON object text as a map; any other text gives an empty map. */
	public static HashMap<Object, Object> jsontoMap(String json) {
		HashMap<Object, Object> map = new LinkedHashMap<>();
		Object value = HttpSupport.parseJson(json);
		if (value instanceof Map) {
			map.putAll((Map<?, ?>) value);
		}
		return map;
	}

	/**
	 * Every array in the JSON whose items are objects holding the first two keys becomes one map from the
	 * first key's value to the second key's value, e.g. [{"val":"Name","content":"x"}] gives {Name=x}.
	 * The maps are added to the list in document order.
	 */
	public static List<Object> getJSONAsList(String json, List<Object> list, List<String> keys) {
		if (keys == null || keys.size() < 2) {
			return list;
		}
		collectRows(HttpSupport.parseJson(json), list, keys.get(0), keys.get(1));
		return list;
	}

	private static void collectRows(Object value, List<Object> list, String nameKey, String valueKey) {
		if (value instanceof List) {
			Map<Object, Object> row = new LinkedHashMap<>();
			for (Object item : (List<?>) value) {
				if (item instanceof Map && ((Map<?, ?>) item).containsKey(nameKey) && ((Map<?, ?>) item).containsKey(valueKey)) {
					row.put(((Map<?, ?>) item).get(nameKey), ((Map<?, ?>) item).get(valueKey));
				} else {
					collectRows(item, list, nameKey, valueKey);
				}
			}
			if (!row.isEmpty()) {
				list.add(row);
			}
		} else if (value instanceof Map) {
			for (Object item : ((Map<?, ?>) value).values()) {
				collectRows(item, list, nameKey, valueKey);
			}
		}
	}

	/** Every value stored under the key anywhere in the JSON, in document order. */
	public static List<Object> getJSONAsString(String json, String key) {
		List<Object> values = new ArrayList<>();
		collectValues(HttpSupport.parseJson(json), key, values);
		return values;
	}

	private static void collectValues(Object value, String key, List<Object> values) {
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (key.equals(entry.getKey())) {
					values.add(entry.getValue());
				} else {
					collectValues(entry.getValue(), key, values);
				}
			}
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				collectValues(item, key, values);
			}
		}
	}

	/** A date and time written in one of the usual forms; fails for any other text. */
	public static Date calDate(String text) {
		for (String format : DATE_FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
			parser.setLenient(false);
			try {
				return parser.parse(text.trim());
			} catch (ParseException e) {
				// next form
			}
		}
		throw new IllegalArgumentException("Unparseable date: " + text);
	}
}
