package com.zoho.deluge.v2.core.exception;

import java.text.MessageFormat;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Exception thrown when an index is out of bounds (negative or exceeds available range).
 */
@DefaultQualifier(NonNull.class)
public class DelugeIndexOutOfBoundsException extends SuperDelugeException {

	private static final long serialVersionUID = 1234567890123456789L;

	@Override
	public String getDisplayExceptionType() {
		return "IndexOutOfBoundsException";
	}

	public static enum Type {
		/**
		 * For args {5, 3} this reads "Index 5 is out of bounds. Valid range is 0 to 3". Numbers
		 * get locale grouping, so 1234 shows as "1,234". A single quote in a template would be
		 * read as a MessageFormat quote.
		 */
		INDEX_OUT_OF_BOUNDS("Index {0} is out of bounds. Valid range is 0 to {1}"),
		INVALID_RANGE("Invalid range: start {0}, end {1}. Length is {2}");

		private final String str;

		Type(String str) {
			this.str = str;
		}
	}

	private final Type type;

	// Messages use {n} placeholders, so they are filled in with MessageFormat
	public DelugeIndexOutOfBoundsException(Type type, Object[] args) {
		super(MessageFormat.format(type.str, args), null);
		this.type = type;
	}

	public DelugeIndexOutOfBoundsException(Type type, Object[] args, int lineNumber) {
		super(MessageFormat.format(type.str, args), null, lineNumber);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
