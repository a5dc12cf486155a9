package com.zoho.deluge.collectionobject;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads list and map text for TSArrayList and TSHashMap, and writes their values back as text.
 * A value is a double-quoted string, a nested '{...}' map or '[...]' list, or else the text up to
 * the next delimiter, trimmed. Values are read as text; nested maps and lists become TSHashMap
 * and TSArrayList.
 */
public class TSTokener {

	private final String source;
	/**
	 * Position of the next character. It runs one past the end for each read beyond the text, so
	 * back() after the end-of-text 0 gives 0 again.
	 */
	private int index = 0;

	public TSTokener(String source) {
		this.source = source;
	}

	public static TSTokener getInstance(String source) {
		return new TSTokener(source);
	}

	public int getIndex() {
		return index;
	}

	public void back() {
		if (index > 0) {
			index--;
		}
	}

	/**
	 * The next character, or 0 at the end of the text.
	 */
	public char next() {
		int position = index++;
		return position < source.length() ? source.charAt(position) : 0;
	}

	/**
	 * The next character that is not whitespace, or 0 at the end of the text.
	 */
	public char nextClean() {
		for (;;) {
			char c = next();
			if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	/**
	 * Reads the rest of a quoted string, the opening quote already read, decoding backslash
	 * escapes. A string must close on its line.
	 */
	public String nextString(char quote) throws TSException {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			char c = next();
			switch (c) {
			case 0:
			case '\n':
			case '\r':
				throw new TSException("Unterminated string at " + index);
			case '\\':
				c = next();
				switch (c) {
				case 'b':
					sb.append('\b');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'u':
					if (index + 4 > source.length()) {
						throw new TSException("Illegal escape at " + index);
					}
					try {
						sb.append((char) Integer.parseInt(source.substring(index, index + 4), 16));
					} catch (NumberFormatException e) {
						throw new TSException("Illegal escape at " + index, e);
					}
					index += 4;
					break;
				case 0:
					throw new TSException("Unterminated string at " + index);
				default:
					sb.append(c);
				}
				break;
			default:
				if (c == quote) {
					return sb.toString();
				}
				sb.append(c);
			}
		}
	}

	/**
	 * Reads one value; unquoted text ends at any of the delimiters.
	 */
	public Object nextValue(String delimiters) throws Exception {
		char c = nextClean();
		switch (c) {
		case '"':
			return nextString(c);
		case '{':
			back();
			return new TSHashMap(this);
		case '[':
			back();
			return new TSArrayList(this);
		default:
		}
		StringBuilder sb = new StringBuilder();
		while (c != 0 && delimiters.indexOf(c) < 0) {
			sb.append(c);
			c = next();
		}
		back();
		String value = sb.toString().trim();
		if (value.isEmpty()) {
			throw new TSException("Missing value at " + index);
		}
		return value;
	}

	/**
	 * Writes one value of a list or map. Strings, and dates, are quoted when withQoute is set;
	 * dates are shifted from fromTimeZone to toTimeZone when both are given and written in
	 * dateFormat, else in the factory's default date format.
	 */
	public static void addValue(Object value, String dateFormat, String fromTimeZone, String toTimeZone, boolean withQoute, DatatypeFactory datatypeFactory, boolean is24HrFormat, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof TSCollection) {
			addValue(((TSCollection) value).getObj(), dateFormat, fromTimeZone, toTimeZone, withQoute, datatypeFactory, is24HrFormat, sb);
		} else if (value instanceof Map) {
			sb.append(TSHashMap.getInstance((Map) value).toString(dateFormat, fromTimeZone, toTimeZone, withQoute, datatypeFactory, is24HrFormat));
		} else if (value instanceof List) {
			TSArrayList.getInstance((List) value).convertToStringBuilder(null, dateFormat, fromTimeZone, toTimeZone, withQoute, datatypeFactory, is24HrFormat, sb);
		} else if (value instanceof BigDecimal) {
			sb.append(((BigDecimal) value).toPlainString());
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Date) {
			Date date = (Date) value;
			if (fromTimeZone != null && toTimeZone != null && date instanceof java.sql.Timestamp) {
				date = DataTypes.convertTimeZone(date, fromTimeZone, toTimeZone);
			}
			String format = dateFormat != null || datatypeFactory == null ? dateFormat : datatypeFactory.getDefaultDateFormat();
			String text = format != null ? DataTypes.convertDateToString(date, format, is24HrFormat) : date.toString();
			sb.append(withQoute ? JSONObject.quote(text) : text);
		} else {
			sb.append(withQoute ? JSONObject.quote(value.toString()) : value.toString());
		}
	}
}
