// Stand-in for the firewall library's URL refusal: a URL that may not be connected to.
package com.zoho.waf.lib.urlconnection.error;

public class URLConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public URLConnectionException(String message) {
        super(message);
    }

    public URLConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
