/*
 * Checked exception whose getMessage returns the string stored by its constructor, not Throwable's
 * own message.
 */
package com.zoho.deluge.v1.exceptions.messages;

public class ServiceEndExceptionForwarder extends Exception {
String message;

public ServiceEndExceptionForwarder(String message) {
    this.message = message;
}

@Override
public String getMessage() {
    return message;
}

}
