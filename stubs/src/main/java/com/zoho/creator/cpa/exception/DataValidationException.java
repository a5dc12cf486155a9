// Stand-in for the host application's data API DataValidationException: a record value the form does not accept.
package com.zoho.creator.cpa.exception;

public class DataValidationException extends Exception {

    public DataValidationException(String message) {
        super(message);
    }
}
