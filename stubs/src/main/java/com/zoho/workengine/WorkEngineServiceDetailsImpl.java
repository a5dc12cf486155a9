// Stand-in for the platform's service details: builds the multipart parts of a request from file and text parts.
package com.zoho.workengine;

import com.zoho.workengine.services.integration.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

public class WorkEngineServiceDetailsImpl {

	/**
	 * One part per file, then one text part per text entry; a text entry holds "content" and may hold
	 * "contentType" (default text/plain) and "encodingType".
	 */
	public static List<KeyValue> buildMultipart(Map<String, ?> fileParts, Map<String, Map<String, String>> stringParts) {
		List<KeyValue> parts = new ArrayList<>();
		if (fileParts != null) {
			for (Map.Entry<String, ?> file : fileParts.entrySet()) {
				parts.add(new KeyValue(file.getKey(), file.getValue()));
			}
		}
		if (stringParts != null) {
			for (Map.Entry<String, Map<String, String>> text : stringParts.entrySet()) {
				Map<String, String> details = text.getValue();
				String contentType = details.getOrDefault("contentType", ContentType.TEXT_PLAIN.getMimeType());
				parts.add(new KeyValue(text.getKey(), new StringBody(details.get("content") == null ? "" : details.get("content"), ContentType.create(contentType, details.get("encodingType")))));
			}
		}
		return parts;
	}
}
