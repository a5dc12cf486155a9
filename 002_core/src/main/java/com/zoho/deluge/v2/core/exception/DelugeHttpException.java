/*
 * Reports HTTP-side limit failures. The two Type constructors take the fixed enum message and keep
 * the Type for getType, while the free-text constructor wraps an optional cause.
 */
package com.zoho.deluge.v2.core.exception;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeHttpException extends SuperDelugeException {
	
	private static final long serialVersionUID = 1L;
	private Type type;

	/**
	 * Messages have no placeholders and are used verbatim.
	 */
	public static enum Type {
		IO_SOCKET_TIME_EXCEEDED("IO Socket time limit exceeded"),
		MAX_OUTGOING_CALLS_EXCEEDED("Maximum outgoing calls limit (100) exceeded");
		String message;
		Type(String message) {
			this.message = message;
		}
	}

	public DelugeHttpException(Type type) {
		super(type.message, null);
		this.type = type;
	}

	public DelugeHttpException(Type type, int lineNumber) {
        super(type.message, null, lineNumber);
        this.type = type;
	}

	/**
	 * Leaves type null, so getType returns null for exceptions built here.
	 */
	public DelugeHttpException(String message, @Nullable Exception cause) {
		super(message, cause);
	}

	@Override
	public String getDisplayExceptionType() {
		return "DelugeHttpException";
	}

	public Type getType() {
		return type;
	}
}
