/*
 * Unchecked exception carrying a message and optionally a causing exception; unlike its neighbours
 * it extends RuntimeException directly and has no Type.
 */
package com.zoho.deluge.v2.core.exception;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeAdminException extends RuntimeException{
	
	private static final long serialVersionUID = 1122320692686171597L;

	public DelugeAdminException(String message) {
        super(message);
    }

    public DelugeAdminException(String message,Exception ex) {
        super(message,ex);
    }
}
