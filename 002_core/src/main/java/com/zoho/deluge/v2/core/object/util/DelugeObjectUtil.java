/*
 * Static helpers for Deluge string and date literals. quoteString writes a value as a quoted
 * literal with backslash escapes, and unQouteString reverses that for a literal whose first
 * character is its quote. getDateObject parses date text into one of three date types, and
 * getDisplayName reads a type's DISPLAY_NAME by reflection.
 */
package com.zoho.deluge.v2.core.object.util;

import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeTime;

import java.lang.reflect.Field;
import java.time.format.DateTimeFormatter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeObjectUtil {
	
	private DelugeObjectUtil() {
		throw new IllegalStateException("Utility class");
	}
	
	public static StringBuilder quoteString(String string, char qoute, StringBuilder w) {
        // An empty input always becomes two double quotes, whatever qoute holds.
        if (string.isEmpty()) {
            w.append("\"\"");
            return w;
        }
        char b;
		char c = '\0';
        int i;
        int len = string.length();
        w.append(qoute);
        for (i = 0; i < len; i += 1) {
            // b keeps the previous character so appendEscapedChar can see a preceding '<'; for the
            // first character it is the NUL char.
            b = c;
            c = string.charAt(i);
            appendEscapedChar(w, c, qoute, b);
        }
        w.append(qoute);
        return w;
	}
	
	private static void appendEscapedChar(StringBuilder w, char c, char qoute, char prev) {
		switch (c) {
        case '\\':
            w.append('\\').append(c);
            break;
        case '/':
            // Only a slash right after '<' is escaped, so </ becomes <\/ while other slashes pass
            // through.
            if (prev == '<') {
            	w.append('\\');
            }
            w.append(c);
            break;
        case '"': case '\'':
        	if(c == qoute) {
                w.append('\\');
        	}
            w.append(c);
            break;
        case '\b':
            w.append("\\b");
            break;
        case '\t':
            w.append("\\t");
            break;
        case '\n':
            w.append("\\n");
            break;
        case '\f':
            w.append("\\f");
            break;
        case '\r':
            w.append("\\r");
            break;
        default:
            if (c < ' ' || c > '~') {
                String hhhh = Integer.toHexString(c);
                w.append("\\u");
                w.append("0000", 0, 4 - hhhh.length());
                w.append(hhhh);
            }else {
                w.append(c);
            }
            break;
        }
	}
	
	public static String unQouteString(String inputStr) {
		int i = 0;
		// The first character is taken as the quote; an empty input fails here, outside the try,
		// with a plain StringIndexOutOfBoundsException.
		char quote = inputStr.charAt(i++);
		char c;
		StringBuilder sb = new StringBuilder();
		try {
			while (true) {
				c = inputStr.charAt(i++);
				// A NUL, line feed or carriage return marks the literal as unterminated; i already
				// points past c, so the reported position is c's index plus one.
				if (c == 0 || c == '\n' || c == '\r') {
		            throw new ConstantException(ConstantException.Type.STRING_NOT_TERMINATED, new Object[]{i});
		        }
				if (c == quote) {
					// A quote is accepted only as the last character; an earlier one, as in 'a'b',
					// is reported as an illegal escape sequence.
					if(i == inputStr.length()) {
						return sb.toString();
					}
					throw new ConstantException(ConstantException.Type.ILLEGAL_ESCAPE_SEQUENCE_FOUND, new Object[]{i});
				}
				if(c!='\\') {
					sb.append(c);
					continue;
				}
				c = inputStr.charAt(i++);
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
					// Reads the next four characters as hex: too few remaining raises
					// StringIndexOutOfBoundsException, caught below as unterminated, and non-hex
					// digits raise NumberFormatException, caught as an illegal escape.
					sb.append((char)Integer.parseInt(inputStr.substring(i, i + 4), 16));
					i = i + 4;
					break;
				case '"', '\'',  '/', '\\':
					sb.append(c);
					break;
				default:
					throw new ConstantException(ConstantException.Type.ILLEGAL_ESCAPE_SEQUENCE_FOUND, new Object[]{i});
				}
			}
		} catch (NumberFormatException ex) {
			throw new ConstantException(ConstantException.Type.ILLEGAL_ESCAPE_SEQUENCE_FOUND, new Object[]{i});
		} catch (IndexOutOfBoundsException ex) {
			// Running off the end without a closing quote, as in 'abc, lands here.
			throw new ConstantException(ConstantException.Type.STRING_NOT_TERMINATED, new Object[]{i});
		}
	}
	
	public static @Nullable DelugeObject getDateObject(Class<? extends DelugeObject> dateClass, String dateStr, DateTimeFormatter format, String timeZone) {
		try {
			// Matching is on the exact class, and any class other than the two checked is parsed
			// as a DelugeTime.
			if(dateClass == DelugeDateTime.class) {
				return DelugeDateTime.getValueFromConstantText(dateStr, format, timeZone);
			}
			if(dateClass == DelugeDate.class) {
				return DelugeDate.getValueFromConstantText(dateStr, format, timeZone);
			}
			return DelugeTime.getValueFromConstantText(dateStr, format, timeZone);
		}catch (ConstantException ex) {
			// An unparsable date yields null
		}
		return null;
	}
	
	public static DateTimeFormatter getDateFormat(String pattern) {
		return DateTimeFormatter.ofPattern(pattern);
	}
	
	/**
     * Retrieves the display name of a given Deluge data type class.
     *
     * If the class declares a static field named {@code DISPLAY_NAME}
     * (e.g., {@code DISPLAY_NAME = "'string'"}), its value is returned.
     *
     * If the field does not exist or cannot be accessed, a fallback name
     * is generated using the lower-cased simple class name (e.g., {@code "'custom'"}).
     */
    public static String getDisplayName(Class<? extends DelugeObject> dataTypeClass) {
        try {
        	// getDeclaredField sees only fields declared on the class itself, and get(null) reads
        	// it as a static; a private field raises IllegalAccessException and takes the
        	// fallback.
        	Field field = dataTypeClass.getDeclaredField("DISPLAY_NAME");
        	return (String) field.get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // For example DelugeTable declares no DISPLAY_NAME, so it yields 'delugetable'.
            return "'" + dataTypeClass.getSimpleName().toLowerCase() + "'";
        }
    }
}
