// Stand-in for the platform's failure of an integration function's configuration or service.
package com.zoho.workengine.services.config;

public class FunctionConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public FunctionConfigException(String message) {
		super(message);
	}
}
