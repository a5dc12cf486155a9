// Stand-in for the request SDK's failure: an HTTP request that could not be sent or read.
package com.zoho.dre.sdk.http.exception;

public class DelugeHttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public DelugeHttpException(String message) {
        super(message);
    }

    public DelugeHttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
