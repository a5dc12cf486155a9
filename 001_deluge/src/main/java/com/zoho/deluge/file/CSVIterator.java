package com.zoho.deluge.file;

import com.zoho.deluge.collectionobject.TSArrayList;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Splits the file content into rows on '\n' and each row into fields on commas, reading lazily
 * from the shared File.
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
			int newlineCharacterIndex = content.indexOf('\n', currentIndex);
				
			// With no newline left, the rest of the content is the last row. A trailing "\n"
			// therefore yields one final row holding a single empty field.
			if(newlineCharacterIndex == -1) {
				String row = content.substring(currentIndex);
				hasNext = false;
				currentIndex = content.length();
				// The -1 limit keeps trailing empty fields, so "a,b," gives [a, b, ""]. A '\r'
				// before the newline stays in the last field.
				return TSArrayList.getInstance(Arrays.asList(row.split(COMMA, -1)));
			}
			else {
				String row = content.substring(currentIndex, newlineCharacterIndex);
				
				currentIndex = newlineCharacterIndex+1;
				
				return TSArrayList.getInstance(Arrays.asList(row.split(COMMA, -1)));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"----csv itration exception----", e);
			throw e;
		}		
	}
}
