/*
 * Holds shared file constants: path and extension separators, a key string, a pattern for
 * recognised file names, and six content types loaded once when the class loads.
 */
package com.zoho.deluge.file;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtil {

	public static final String SEPARATOR = "/";
	public static final String DOT = ".";
	public static final String FILENAME = "filename";
	/**
	 * The inline (?i) flag makes the extension case-insensitive, and a whole-string match allows
	 * no whitespace, e.g. "report.PDF" matches while "report.exe" does not.
	 */
	public static Pattern fileExtnPtrn = Pattern.compile("([^\\s]+(\\.(?i)(txt|doc|csv|pdf|jpg|jpeg|svg|png|gif|jar|zip))$)");
	
	public static final List<String> STRINGRESP_CONTENTTYPE = new ArrayList<>();

	static {
		STRINGRESP_CONTENTTYPE.add("application/html");
		STRINGRESP_CONTENTTYPE.add("application/xml");
		STRINGRESP_CONTENTTYPE.add("application/json");
		STRINGRESP_CONTENTTYPE.add("application/jsonp");
		STRINGRESP_CONTENTTYPE.add("application/vnd.api+json");
		STRINGRESP_CONTENTTYPE.add("application/problem+json");
	}

}
