// Stand-in for the host's connection validation failure, with the details it logged.
package com.zoho.creator.iengine.exception;

import org.json.JSONObject;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final JSONObject logDetails;

	public ValidationException(String message, JSONObject logDetails) {
		super(message);
		this.logDetails = logDetails;
	}

	public JSONObject getLogDetails() {
		return logDetails;
	}
}
