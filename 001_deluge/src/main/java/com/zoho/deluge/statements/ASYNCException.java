/*
 * Unchecked exception for async failures; the cause-only constructor reuses the cause's message as
 * its own.
 */
package com.zoho.deluge.statements;

public class ASYNCException extends RuntimeException {
    
    public ASYNCException(String message) {
        super(message);
    }

    public ASYNCException(String message, Throwable cause) {
        super(message, cause);
    }

    public ASYNCException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

}
