package com.zoho.deluge.v2.core.object.collection;

import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Reads list and map text ("[...]", "{...}") one character at a time for DelugeArrayList and
 * DelugeHashMap, and writes values back in the same form. Quoted values become text; unquoted
 * ones become a number, boolean or null when they read as one, else text.
 */
@DefaultQualifier(NonNull.class)
public class DelugeTokenizer {
    private final String text;
    private int index;

    public DelugeTokenizer(String text) {
        this.text = text;
        this.index = 0;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Steps back one character, so the last character read is read again.
     */
    public void back() {
        if (index > 0) {
            index--;
        }
    }

    private char next() {
        return index < text.length() ? text.charAt(index++) : 0;
    }

    /**
     * Skips white space and returns the next character, or 0 at the end of the text.
     */
    public char nextClean() {
        char c;
        do {
            c = next();
        } while (c != 0 && c <= ' ');
        return c;
    }

    /**
     * Reads one value: a quoted text, a nested map or list, or an unquoted value that ends at one
     * of the delimiters (or at a line break or the end of the text).
     */
    public DelugeObject nextValue(String delimiters) throws CollectionException {
        char c = nextClean();
        switch (c) {
        case '"':
        case '\'':
            return new DelugeText(nextString(c));
        case '{':
            back();
            return newCollection(new DelugeHashMap<>(this));
        case '[':
            back();
            return newCollection(new DelugeArrayList<>(this));
        default:
            break;
        }
        StringBuilder sb = new StringBuilder();
        while (c != 0 && c != '\n' && c != '\r' && delimiters.indexOf(c) < 0) {
            sb.append(c);
            c = next();
        }
        if (c != 0) {
            back();
        }
        return toValue(sb.toString().trim());
    }

    private static DelugeCollection newCollection(Object collection) {
        DelugeCollection result = new DelugeCollection(collection);
        result.addObjectCreationMemory();
        return result;
    }

    private String nextString(char quote) throws CollectionException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            switch (c) {
            case 0:
            case '\n':
            case '\r':
                throw new CollectionException("Unterminated string at " + index);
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
                    if (index + 4 > text.length()) {
                        throw new CollectionException("Illegal escape at " + index);
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    } catch (java.lang.NumberFormatException e) {
                        throw new CollectionException("Illegal escape at " + index, e);
                    }
                    index += 4;
                    break;
                case '"':
                case '\'':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                default:
                    throw new CollectionException("Illegal escape at " + index);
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

    private static DelugeObject toValue(String token) {
        if (token.isEmpty()) {
            return DelugeText.EMPTY;
        }
        if (DelugeBoolean.TRUE_TEXT.equalsIgnoreCase(token)) {
            return DelugeBoolean.TRUE;
        }
        if (DelugeBoolean.FALSE_TEXT.equalsIgnoreCase(token)) {
            return DelugeBoolean.FALSE;
        }
        if ("null".equalsIgnoreCase(token)) {
            return DelugeObject.NULL;
        }
        char first = token.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                return DelugeNumber.getValueFromConstantText(token);
            } catch (SuperDelugeException e) {
                // not a number Deluge can hold, so it stays text
            }
        }
        return new DelugeText(token);
    }

    /**
     * Appends a value in the form nextValue reads back: text and other scalar values quoted,
     * numbers and booleans bare, collections in brackets, null as null.
     */
    public static void valueToString(@Nullable DelugeObject value, StringBuilder sb) {
        if (value == null || value == DelugeObject.NULL) {
            sb.append("null");
        } else if (value instanceof DelugeNumber || value instanceof DelugeBoolean) {
            sb.append(value.getTextValue());
        } else if (value instanceof DelugeCollection) {
            Object collection = ((DelugeCollection) value).getObj();
            if (collection instanceof DelugeHashMap) {
                ((DelugeHashMap<?, ?>) collection).toString(sb);
            } else if (collection instanceof DelugeArrayList) {
                ((DelugeArrayList<?>) collection).toString(null, sb);
            } else {
                sb.append(value.getTextValue());
            }
        } else {
            DelugeObjectUtil.quoteString(value.getTextValue(), '"', sb);
        }
    }
}
