// Stand-in for the platform's FTP helpers: path rules of the upload and download actions, and the engines' arguments.
package com.zoho.workengine.ftp.util;

import com.zoho.deluge.response.ResponseObject;
import com.zoho.workengine.services.integration.KeyValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FtpUtil {

	private static final String DOWNLOAD_REGEX = "^/([^/]+/)*[^/]+\\.[a-zA-Z0-9]+$";
	private static final String UPLOAD_REGEX = "^$|^/$|^(/[^/]+)+/$";

	/** An absolute path of a file with an extension, e.g. "/dir/a.txt". */
	public static boolean downloadPathValidation(String path) {
		return path != null && path.matches(DOWNLOAD_REGEX);
	}

	/** Empty, "/" or an absolute folder path ending with "/", e.g. "/dir/". */
	public static boolean uploadPathValidation(String path) {
		return path != null && path.matches(UPLOAD_REGEX);
	}

	/** The engine arguments by key; a later entry of the same key wins. */
	public static Map<String, Object> toMap(List<KeyValue> keyValues) {
		Map<String, Object> values = new LinkedHashMap<>();
		if (keyValues != null) {
			for (KeyValue keyValue : keyValues) {
				values.put(keyValue.getKey(), keyValue.getValue());
			}
		}
		return values;
	}

	/** The file name at the end of a path. */
	public static String fileName(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? path : path.substring(slash + 1);
	}

	/** The result of an action: the server's reply code as its status and the outcome as its value. */
	public static ResponseObject result(int status, Object response) {
		return new ResponseObject(response, status);
	}
}
