// Stand-in for the platform's HTTP failure: a request that could not be sent or answered, with the message of its cause.
package com.zoho.workengine.http.exception;

public class DelugeHttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum DelugeHttpExceptionMessages {
		SOCKET_TIMEOUT("Socket timed out while waiting for the response"),
		CONNECTION_TIMEOUT("Connection timed out"),
		RESPONSE_SIZE_EXCEEDED("Response size exceeds the limit"),
		REQUEST_FAILED("Request failed");

		private final String errorMessage;

		DelugeHttpExceptionMessages(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	public DelugeHttpException(DelugeHttpExceptionMessages message, Throwable cause) {
		super(message.getErrorMessage(), cause);
	}

	public DelugeHttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
