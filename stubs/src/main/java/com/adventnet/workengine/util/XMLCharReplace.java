// Stand-in for the platform's XML writer: renders maps, lists and values as XML text, wrapping text with &, ", < or > in CDATA.
package com.adventnet.workengine.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class XMLCharReplace {

	private static final String CONTENT_KEY = "content";
	private static final Pattern RESTRICTED = Pattern.compile("[&\"><]");

	private final String xmlString;

	public XMLCharReplace(String xmlString) {
		this.xmlString = xmlString;
	}

	public String getXmlString() {
		return xmlString;
	}

	/** The value as XML: a map's entries become elements named by their keys, at the top level without a wrapper. */
	public String toString(Object value) {
		return toString(value, null);
	}

	private String toString(Object value, String tagName) {
		if (value instanceof Map) {
			StringBuilder text = new StringBuilder();
			open(text, tagName);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				String key = String.valueOf(entry.getKey());
				Object item = entry.getValue();
				// under "content" anything but a list is written as one text node
				if (CONTENT_KEY.equals(key) && !(item instanceof List)) {
					item = String.valueOf(item);
				}
				text.append(toString(item, key));
			}
			close(text, tagName);
			return text.toString();
		}
		if (value instanceof List) {
			// every item repeats the parent's tag: key "a" with [1,2] gives <a>1</a><a>2</a>
			StringBuilder text = new StringBuilder();
			for (Object item : (List<?>) value) {
				text.append(toString(item, tagName));
			}
			return text.toString();
		}
		String text = replaceRestrictedChar(String.valueOf(value));
		return tagName != null ? "<" + tagName + ">" + text + "</" + tagName + ">" : "\"" + text + "\"";
	}

	private static void open(StringBuilder text, String tagName) {
		if (tagName != null) {
			text.append('<').append(tagName).append('>');
		}
	}

	private static void close(StringBuilder text, String tagName) {
		if (tagName != null) {
			text.append("</").append(tagName).append('>');
		}
	}

	/** Text holding &, ", < or > is wrapped, trimmed, in CDATA; other text is kept as it is. */
	public String replaceRestrictedChar(String text) {
		return RESTRICTED.matcher(text).find() ? "<![CDATA[" + text.trim() + "]]>" : text;
	}
}
