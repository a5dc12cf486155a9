package com.zoho.deluge.httpclient.file;

import com.zoho.creator.deluge.httpclient.file.File;
import com.zoho.deluge.collectionobject.TSArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.mime.MIME;

public class CSVIterator implements Iterator<TSArrayList> {

	private static final Logger LOGGER = Logger.getLogger(CSVIterator.class.getName());
	public static final String FILE_EXTENSTION = ".csv";
	public static final String FILE_FORMAT = "text/csv";
	boolean hasNext = true;
	int currentIndex = 0;
	File file;
	String content;
	public static final String COMMA= ",";

	public CSVIterator(File file) {
		this.file = file;
		// The whole file is decoded once as UTF-8. Rows are then sliced from this string.
		this.content = new String(file.getContentByteArray(), MIME.UTF8_CHARSET);
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public TSArrayList next() {
		try {
			// After the last row, this returns null rather than throwing NoSuchElementException.
			if (!hasNext) {
				return null;
			}
			// Rows break only at a '\n' outside quotes, so a preceding '\r' stays in the last field.
			List<String> fields = new ArrayList<>();
			int newlineCharacterIndex = com.zoho.deluge.file.CSVIterator.readRow(content, currentIndex, fields);
			if (newlineCharacterIndex == -1) {
				hasNext = false;
				currentIndex = content.length();
				// Trailing empty fields are kept: "a,b," gives ["a","b",""]. Content
				// ending in '\n' yields a final row [""].
				return TSArrayList.getInstance(fields);
			}
			currentIndex = newlineCharacterIndex + 1;
			return TSArrayList.getInstance(fields);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "----csv itration exception----", e);
			throw e;
		}
	}

}
