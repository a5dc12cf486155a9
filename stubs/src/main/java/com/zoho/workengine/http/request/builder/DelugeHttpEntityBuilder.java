// Stand-in for the platform's request body builder: turns a script value into a multipart, form, binary or raw body.
package com.zoho.workengine.http.request.builder;

import com.zoho.workengine.http.request.DelugeHttpEntity;
import com.zoho.workengine.services.integration.HttpSupport;

import java.util.Locale;

import org.apache.http.entity.ContentType;

public class DelugeHttpEntityBuilder {

	private final String contentType;
	private final Object executionReferencer;
	private Object body;

	private DelugeHttpEntityBuilder(String contentType, Object executionReferencer) {
		this.contentType = contentType;
		this.executionReferencer = executionReferencer;
	}

	/**
	 * The body type is a MIME type or one of the task's names: multipartdata, formdata, binary, raw.
	 */
	public static DelugeHttpEntityBuilder create(String bodyType, Object executionReferencer) {
		return new DelugeHttpEntityBuilder(toContentType(bodyType), executionReferencer);
	}

	private static String toContentType(String bodyType) {
		if (bodyType == null) {
			return null;
		}
		switch (bodyType.trim().toLowerCase(Locale.ROOT)) {
		case "multipartdata":
		case "multipart":
			return ContentType.MULTIPART_FORM_DATA.getMimeType();
		case "formdata":
			return ContentType.APPLICATION_FORM_URLENCODED.getMimeType();
		case "binary":
			return ContentType.APPLICATION_OCTET_STREAM.getMimeType();
		case "raw":
			return ContentType.TEXT_PLAIN.getMimeType();
		default:
			return bodyType.trim();
		}
	}

	/** The body of an invokeintegration task: a map or list of parts, a file or text. */
	public void addMultipleParts(Object body) {
		this.body = body;
	}

	/** The body of an invokeapi or invokeurl task: a map or list of parts, a file or text. */
	public void addInvokeAPIMultipleParts(Object body) {
		this.body = body;
	}

	public Object getExecutionReferencer() {
		return executionReferencer;
	}

	public DelugeHttpEntity buildEntity() {
		return new DelugeHttpEntity(HttpSupport.toEntity(body, contentType));
	}
}
