package com.zoho.deluge.file;

import com.zoho.deluge.collectionobject.TSArrayList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits the file content into rows on '\n' and each row into fields on commas, outside quoted
 * fields, reading lazily from the shared File.
 */
public class CSVIterator implements Iterator<TSArrayList> {

	private static final Logger LOGGER = Logger.getLogger(CSVIterator.class.getName());

	public static final String FILE_EXTENSTION = ".csv";
	public static final String FILE_FORMAT = "text/csv";

	boolean hasNext = true;
	int currentIndex = 0;
	File file;
	String content;
	
	public static final String COMMA = ",";

	public CSVIterator(File file)
	{
		this.file = file;
		this.content = new String(file.getContentByteArray(), StandardCharsets.UTF_8);
	}
	
	@Override
	public boolean hasNext() 
	{
		return hasNext;
	}
	@Override
	public TSArrayList next() {
				
		try
		{
			if(!hasNext)
				return null;
			
			// currentIndex is the offset of the first character of the next unread row. For
			// "a,b\nc" the first call returns [a, b] and moves currentIndex to 4.
			List<String> fields = new ArrayList<>();
			int newlineCharacterIndex = readRow(content, currentIndex, fields);
				
			// With no newline left outside quotes, the rest of the content is the last row. A
			// trailing "\n" therefore yields one final row holding a single empty field.
			if(newlineCharacterIndex == -1) {
				hasNext = false;
				currentIndex = content.length();
				// Trailing empty fields are kept, so "a,b," gives [a, b, ""]. A '\r' before the
				// newline stays in the last field.
				return TSArrayList.getInstance(fields);
			}
			else {
				currentIndex = newlineCharacterIndex+1;
				
				return TSArrayList.getInstance(fields);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"----csv itration exception----", e);
			throw e;
		}		
	}

	/**
	 * Adds the fields of the content's row starting at from to fields and returns the index of the
	 * '\n' ending it, or -1 when the content ends first. A field starting with '"' runs to its
	 * closing quote, so it may hold commas and line breaks, and a doubled quote inside it stands
	 * for one.
	 */
	public static int readRow(String content, int from, List<String> fields) {
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int fieldStart = from;
		for (int i = from; i < content.length(); i++) {
			char c = content.charAt(i);
			if (quoted && c == '"' && i + 1 < content.length() && content.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"' && (quoted || i == fieldStart)) {
				quoted = !quoted;
			} else if (!quoted && (c == ',' || c == '\n')) {
				fields.add(field.toString());
				field.setLength(0);
				fieldStart = i + 1;
				if (c == '\n') {
					return i;
				}
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return -1;
	}
}
