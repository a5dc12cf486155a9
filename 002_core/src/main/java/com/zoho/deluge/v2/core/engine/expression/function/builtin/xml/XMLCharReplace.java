/*
 * Converts Deluge values to XML text, and normalizes raw XML by wrapping text nodes in CDATA. The
 * toString overloads dispatch on map, list or scalar and recurse, using each map key or inherited
 * tag as the element name. For raw XML, getReplacedXMLString removes CDATA sections from a working
 * copy and rewrites start, end and self-closing tags to two fixed markers. It then walks the text
 * between markers and substitutes CDATA-wrapped text back into the unchanged original string. The
 * only instance state is the raw string given at construction, which only the raw XML path reads.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin.xml;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;
import org.json.JSONException;

/**
 * Renders Deluge maps, lists and values as XML text, and wraps text holding &, ", < or > in CDATA
 * instead of escaping those characters. Raw XML text already escaped with references is left as is.
 */
@DefaultQualifier(NonNull.class)
public class XMLCharReplace {

	/**
	 * Read only by getReplacedXMLString; the toString methods ignore it.
	 */
	private final String xmlString;
	private static final String TAG_OPEN="<Tag>";
	private static final String TAG_CLOSE="</Tag>";
	/**
	 * Map key whose non-list value is rendered as text instead of being recursed into.
	 */
	private static final String CONTENT_KEY="content";
	/**
	 * Matches an entity or numeric character reference such as &amp; or &#38;.
	 */
	private static final Pattern REFERENCE = Pattern.compile("&#?\\w+;");
	/**
	 * Matches a < or an & that does not begin such a reference, so "&amp; x" has no match and "a &
	 * b" does.
	 */
	private static final Pattern BARE_CHAR = Pattern.compile("&(?!#?\\w+;)|<");
	
	public XMLCharReplace(String xmlString) {
		this.xmlString = xmlString;
	}		
	
	/**
	 * Renders without an outer tag, so a top-level map yields its child elements side by side and
	 * a scalar yields a quoted string; callers add the root element.
	 */
	public String toString(DelugeObject object) throws JSONException {
		return toString(object,null);
	}
	
    /**
     * Emits each entry as an element named by its key, in insertion order, inside tagName when one
     * is given. For {a:1, b:[x,y]} with no tag, the result is <a>1</a><b>x</b><b>y</b>.
     */
    private String processMapObject(LinkedHashMap<DelugeObject, DelugeObject> tsMap, @Nullable String tagName) throws JSONException {
        StringBuilder b = new StringBuilder();

        if (tagName != null) 
        {
            b.append('<').append(tagName).append('>');
        }

        for (Map.Entry<DelugeObject, DelugeObject> entry : tsMap.entrySet()) {
            String key = entry.getKey().toString();
            DelugeObject value = entry.getValue();

            if (CONTENT_KEY.equals(key)) 
            {
                // A list under content still becomes repeated content elements; any other value,
                // including a map, is flattened to its text form and rendered as a scalar.
                if (value instanceof DelugeCollection && ((DelugeCollection) value).isList()) 
                {
                    b.append(toString(value, key));
                } else 
                {
                    b.append(toString(DelugeText.getInstance(value.toString()), key));
                }
                continue;
            }

            // JSON failures from ordinary entries surface as DelugeAdminException; failures under
            // the content key propagate as JSONException.
            try 
            {
                b.append(toString(value, key));
            } 
            catch (JSONException e)
            {
                throw new DelugeAdminException(e.getMessage());
            }
        }

        if (tagName != null) 
        {
            b.append("</").append(tagName).append('>');
        }

        return b.toString();
    }

    /**
     * Items share the parent's tag, so [1,2] under key n gives <n>1</n><n>2</n>; an empty list
     * gives an empty string and no element.
     */
    private String processListObject(DelugeArrayList<DelugeObject> list, @Nullable String tagName) throws JSONException {
        StringBuilder b = new StringBuilder();

        for (DelugeObject item : list) 
        {
            b.append(toString(item, tagName));
        }

        return b.toString();
    }

    /**
     * With a tag the text becomes an element; without one it is quoted, so a list of scalars with
     * no tag concatenates as "a""b".
     */
    private String processScalarObject(DelugeObject object, @Nullable String tagName) {
        String s = replaceRestrictedChar(object.toString());

        return tagName != null
                ? "<" + tagName + ">" + s + "</" + tagName + ">"
                : "\"" + s + "\"";
    }

    /**
     * Maps are checked before lists; anything else, including a DelugeCollection of neither kind,
     * falls through to scalar rendering.
     */
    @SuppressWarnings("unchecked")
    public String toString(DelugeObject object, @Nullable String tagName) throws JSONException {

        if (object instanceof DelugeCollection && ((DelugeCollection) object).isMap()) 
        {
            DelugeCollection tscollection = (DelugeCollection) object;
            LinkedHashMap<DelugeObject, DelugeObject> tsMap =
                    (LinkedHashMap<DelugeObject, DelugeObject>) tscollection.getObj();
            return processMapObject(tsMap, tagName);
        }

        if (object instanceof DelugeCollection && ((DelugeCollection) object).isList()) 
        {
            DelugeCollection tscollection = (DelugeCollection) object;
            DelugeArrayList<DelugeObject> list =
                    (DelugeArrayList<DelugeObject>) tscollection.getObj();

            return processListObject(list, tagName);
        }

        return processScalarObject(object, tagName);
    }

	
	/**
	 * Any one of &, ", > or < sends the whole string into CDATA; otherwise the text comes back
	 * unchanged and untrimmed.
	 */
	public String replaceRestrictedChar(String tempString) {
		Pattern pattern = Pattern.compile("[&\"><]");
		Matcher matcher = pattern.matcher(tempString);
		if (matcher.find()){   
		    return getCDATATag(tempString);
		}		
		return tempString;
	}

	/**
	 * Surrounding whitespace is dropped, so " a&b " becomes <![CDATA[a&b]]>.
	 */
	public String getCDATATag(String tempString) {
		return "<![CDATA[" + tempString.trim() + "]]>";
	}
		
	public String getReplacedXMLString() {
		return replaceXMLTextNodeAsCDATA(xmlString);
	}
	
	/**
	 * CDATA sections are removed first so that tag-like text inside them never becomes a marker.
	 * Example: <a x='1'>b & c</a> becomes <Tag>b & c</Tag> in the working copy, and the result is
	 * <a x='1'><![CDATA[b & c]]></a>.
	 */
	public String replaceXMLTextNodeAsCDATA(String originalContent) {
		String modifiedString=trimCDATAString(originalContent);
		
		// Start tags, with optional single- or double-quoted attributes, become <Tag>. The "/" of a
		// self-closing tag is outside the name class, so those tags are left for the third pass.
		String patternStr = "<[a-zA-Z0-9:_-]+(\\s+[a-zA-Z0-9:_-]+\\s*=\\s*(\"[^\"]*\"|'[^']*'))*\\s*>";
		
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(modifiedString);
		modifiedString=matcher.replaceAll(XMLCharReplace.TAG_OPEN);
		
		patternStr = "</[a-zA-Z0-9:_-]+>";
		pattern = Pattern.compile(patternStr);
		matcher = pattern.matcher(modifiedString);
		modifiedString=matcher.replaceAll(XMLCharReplace.TAG_CLOSE);
		
		// A self-closing tag becomes an empty marker pair, whose empty gap the walk later skips.
		String singleTagPattern = "<[a-zA-Z0-9:_-]+(\\s+[a-zA-Z0-9:_-]+\\s*=\\s*(\"[^\"]*\"|'[^']*'))*\\s*/>";
		pattern = Pattern.compile(singleTagPattern);
		matcher = pattern.matcher(modifiedString);
		modifiedString=matcher.replaceAll(XMLCharReplace.TAG_OPEN + XMLCharReplace.TAG_CLOSE);
		
		return getModifiedString(originalContent, modifiedString);		
	}
	
	// Removes every CDATA section from the content
	public String trimCDATAString(String xmlContent) {
		
		// After a removal index stays put, because the later text has shifted left. An opener with
		// no closing ]]> is stepped past by one character, and the loop ends once no opener
		// remains.
		int index = 0;
		do {
			index = xmlContent.indexOf("<![CDATA[", index);
			if (index != -1) {
				int lastIndex = xmlContent.indexOf("]]>", index);
				if (lastIndex != -1) {
					String tempContent = xmlContent.substring(index, lastIndex + 3);
					// String.replace removes every identical copy of this section at once.
					xmlContent = xmlContent.replace(tempContent, "");
				} else {
					index++;
				}
			}
		} while (index != -1);
		return xmlContent;
	}
	
	// Walks the text between normalized tags and wraps text holding restricted characters in CDATA
	public String getModifiedString(String originalContent, String xmlContent) {
		// Each round finds the earliest marker at or after secondIndex, then the nearest marker
		// after it, and examines the text between them. For <Tag>b & c</Tag> the first round takes
		// the markers at 0 and 10, giving "b & c"; the marker at 10 has no successor, so the loop
		// ends.
		int index = -1;
		int index1 = -1;
		int secondIndex = 0;
		int secondIndex1 = 0;
		
		do {			
			index = xmlContent.indexOf(XMLCharReplace.TAG_OPEN, secondIndex);
			index1 = xmlContent.indexOf(XMLCharReplace.TAG_CLOSE, secondIndex);
			// Uses the close marker when no open marker remains, or when it comes first.
			if (index == -1 || (index1 != -1 && index1 < index))
				index = index1;
			if (index != -1) {
				// Keeps the nearer of the next open and close markers; the result is -1 only when
				// neither follows.
				secondIndex = xmlContent.indexOf(XMLCharReplace.TAG_OPEN, index + 1);
				secondIndex1 = xmlContent.indexOf(XMLCharReplace.TAG_CLOSE, index + 1);
				if (secondIndex == -1) {
					if (secondIndex1 != -1)
						secondIndex = secondIndex1;
				} else {
					if (secondIndex1 != -1) {
						if (secondIndex1 < secondIndex)
							secondIndex = secondIndex1;
					}
				}
				
				if (secondIndex != -1) {
					// Skips the marker at index and takes the text up to the next
					// marker.
					String tempString = xmlContent.substring(index + (xmlContent.startsWith(XMLCharReplace.TAG_CLOSE, index)
							? XMLCharReplace.TAG_CLOSE.length() : XMLCharReplace.TAG_OPEN.length()), secondIndex);
					// Text holding an entity or character reference is already escaped, and CDATA would
					// make the reference literal, so it is wrapped only for a bare & or <.
					if (!isEmpty(tempString) && !isCDATAContent(tempString)
							&& (!REFERENCE.matcher(tempString).find() || BARE_CHAR.matcher(tempString).find())) {
						// The change goes into originalContent, never into the working copy, so
						// marker positions stay valid. The text is matched together with its
						// surrounding > and <, and every such occurrence is replaced.
						String replacedString = replaceRestrictedChar(tempString);						
						originalContent = originalContent.replace(">" + tempString + "<", 
								">" + replacedString + "<");
					}
				}
			}
		} while (index != -1 && secondIndex != -1);
		return originalContent;
	}
	
	/**
	 * Whitespace-only gaps, such as the empty one a self-closing tag leaves, are left alone.
	 */
	public boolean isEmpty(String tempString) {
		return tempString.trim().isEmpty();
	}
	
	/**
	 * True only when the trimmed text opens with <![CDATA[ and ends with ]]>.
	 */
	public boolean isCDATAContent(String tempString) {
		tempString = tempString.trim();
		return tempString.startsWith("<![CDATA[") && tempString.endsWith("]]>");
	}	
}
