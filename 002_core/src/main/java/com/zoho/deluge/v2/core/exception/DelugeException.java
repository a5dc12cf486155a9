/*
 * Signals general interpreter failures such as bad text literals, date-time and number limits,
 * conversion errors and resource limits. Constructors either wrap another exception, taking its
 * message and attaching it as the cause, or fill a Type template through String.format. Location
 * is recorded as a line number or a Range, and the superclass appends it to the message.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeException extends SuperDelugeException {
	private static final long serialVersionUID = 8429044966694320512L;

    @Override
    public String getDisplayExceptionType() {
		return "DelugeException";
	}


	/**
	 * Templates use %s placeholders: String.format ignores extra arguments and throws
	 * MissingFormatArgumentException when too few are given, so args must cover every placeholder.
	 */
	public static enum Type {
        INVALID_UNICODE_FOUND("Found invalid unicode '%s'"),
		STRING_NOT_TERMINATED("The text value '%s' is not terminated properly at %s"),
		ILLEGAL_ESCAPE_SEQUENCE_FOUND("Impropert escape sequence found in '%s' at %s"),
		DATE_TIME_VALUE_CROSSES_VALID_LIMIT("The Date-Time (%s) Value crossess the allowed limit"),
		UNPARSABLE_DATE_TIME("Error while parsing Date-Time value %s with format %s"),
		NUMBER_IS_TOO_LARGE("Number is too large to be convert or perform actions"),
		ERROR_DURING_OPERATION("Error occured while performing %s operation on %s and %s"),
		CANNAOT_COMPARE("Cannot compare %s with %s"),
		INCOMPATIBLE_TYPE_CONVERSION("Error while trying to convert '%s' to %s"),
        INVOKEURL_ERROR("Error while executing invokeUrl task : %s"),
        BUILTIN_LOAD_ERROR("Could not load the function as already a function exist like this:: %s"),
		MAX_DELUGE_OBJECT_MEMORY_REACHED("Maximum deluge object creation reached:: %s bytes"),
		MAX_STATEMENT_LIMIT_EXCEEDED("Maximum Statement limit reached :: %s"),
		BREAK_OUTSIDE_LOOP("'break' statement is not allowed outside of a loop"),
		CONTINUE_OUTSIDE_LOOP("'continue' statement is not allowed outside of a loop"),
        MAX_QUERIES_LIMIT_EXCEEDED("Maximum queries reached allowed limit")
		// Add more when required
		;
		
		String str;
		Type(String str) {
			this.str = str;
		}
	}
	
	private Type type;
	boolean admin;

	public DelugeException(String message) {
		super(message, null);
	}

	/**
	 * If ex is itself a SuperDelugeException, its getMessage already carries its own location
	 * suffix, and this wrapper adds a second one when lineNumber is not -1.
	 */
	public DelugeException(Exception ex, int lineNumber) {
		super(ex.getMessage(), ex, lineNumber);
	}

	public DelugeException(Exception ex, Range range) {
		super(ex.getMessage(), ex, range.getStartLine());
		super.setRange(range);
	}


	public DelugeException(Type type, Object[] args) {
		super(String.format(type.str, args), null);
		this.type = type;
	}
	public DelugeException(Type type, Object[] args, int lineNumber) {
		super(String.format(type.str, args), null, lineNumber);
		this.type = type;
	}
	

	public DelugeException(boolean admin, Exception ex, Type type, Object @Nullable [] args) {
		super(String.format(type.str, args), ex);
		this.admin = admin;
		this.type = type;
	}
	
	
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
