// Stand-in for the platform's engine helpers: URL checks, value-to-text forms, object serialisation and the mail languages.
package com.adventnet.workengine.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WorkEngineUtil {

	private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
	private static final Pattern IPV4_NUMBER = Pattern.compile("^(0x[0-9a-fA-F]+|\\d+)$");

	/** The English names of the languages a mail can be written in, e.g. "English", "French". */
	public static final List<String> languageList = languages();

	private static List<String> languages() {
		TreeSet<String> names = new TreeSet<>();
		for (Locale locale : Locale.getAvailableLocales()) {
			String name = locale.getDisplayLanguage(Locale.ENGLISH);
			if (!name.isEmpty()) {
				names.add(name);
			}
		}
		return Collections.unmodifiableList(new ArrayList<>(names));
	}

	/** Refuses a URL whose host is an IP address rather than a name. */
	public static void checkIPBasedURL(String url) {
		String host = host(url);
		if (host == null) {
			return;
		}
		if (host.startsWith("[") || host.contains(":") || IPV4.matcher(host).matches() || IPV4_NUMBER.matcher(host).matches()) {
			throw new IllegalArgumentException("IP based URLs are not allowed: " + url);
		}
	}

	/** The URL trimmed; fails for text that is not a URL. */
	public static String validateUrlSecure(String url) {
		String trimmed = url == null ? null : url.trim();
		if (trimmed == null || host(trimmed) == null) {
			throw new IllegalArgumentException("Invalid URL: " + url);
		}
		return trimmed;
	}

	private static String host(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = URI.create(url.trim());
			if (uri.getHost() != null) {
				return uri.getHost();
			}
			String authority = uri.getRawAuthority();
			if (authority == null) {
				return null;
			}
			authority = authority.substring(authority.lastIndexOf('@') + 1);
			int port = authority.lastIndexOf(':');
			return port > 0 && !authority.endsWith("]") ? authority.substring(0, port) : authority;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The items joined by the separator (default ","), each wrapped in the enclosure when one is given. */
	public static String listToString(List<?> list, String separator, String enclosure) {
		if (list == null) {
			return "";
		}
		String sep = separator == null ? "," : separator;
		String wrap = enclosure == null ? "" : enclosure;
		StringBuilder text = new StringBuilder();
		for (Iterator<?> it = list.iterator(); it.hasNext();) {
			text.append(wrap).append(valueText(it.next())).append(wrap);
			if (it.hasNext()) {
				text.append(sep);
			}
		}
		return text.toString();
	}

	/** The map as JSON text, or as "key=value" pairs joined by "&" when asJson is false. */
	public static String mapToString(Map<?, ?> map, boolean asJson) {
		if (map == null) {
			return "";
		}
		if (asJson) {
			return new JSONObject(map).toString();
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(valueText(entry.getValue()));
		}
		return text.toString();
	}

	private static String valueText(Object value) {
		if (value instanceof Map) {
			return mapToString((Map<?, ?>) value, true);
		}
		if (value instanceof List) {
			return "[" + listToString((List<?>) value, ",", null) + "]";
		}
		return String.valueOf(value);
	}

	/** Java serialisation of the object; null when it cannot be serialised. */
	public static byte[] getByteArray(Object object) {
		if (!(object instanceof Serializable)) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	public static Object getObject(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}
}
