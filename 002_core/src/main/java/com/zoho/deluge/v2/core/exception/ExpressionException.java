/*
 * Reports failures while evaluating expressions, such as operations on null or mismatched data
 * types, invalid invokeUrl arguments and non-boolean operands in logical operations. Each instance
 * keeps its Type. The message is the Type text, optionally filled through String.format, and the
 * location is a line number or a Range. Equality is defined by Type plus Range, so two errors of
 * the same kind at the same place compare equal whatever their formatted arguments.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ExpressionException extends SuperDelugeException {

	private static final long serialVersionUID = 4975040717121462641L;
	
	public static enum Type	{
		CANNOT_PERFORM_OPERATION_ON_NULL_VALUE("Cannot apply operation on null value at %s"),
		CANNOT_PERFORM_OPERATION("Cannot perform %s operation on given Data-Types"),
		NUMBER_REACHED_INFINITY("Number reached infinity"),
		SQRT_WITH_REAL_NUMBERS_ONLY("Square root cannot be calculated a negative number '%s'"),
		ERROR_DURING_OPERATION("Error occured while performing %s operation on %s and %s"),
        UNSUPPORTED_OPERATION("Unsupported Operation : %s"),
        INVALID_COLLECTION_EXPRESSION("Invalid data found in collection expression"),
        INVOKEURL_INVALID_URL("InvokeURL Error:URL needs to be a String"),
        INVOKEURL_INVALID_HEADER("InvokeURL Error:Headers needs to be a Collection"),
        INVOKEURL_INVALID_PARAMETER("InvokeURL Error:Parameters needs to be a Collection"),
        INVOKEURL_INVALID_BODY("InvokeURL Error:Body either needs to be a STRING or MAP or FILE "),
        INVOKEURL_INVALID_CONNECTION("InvokeURL Connection Error: %s "),
        EXPECTING_BOOLEAN_VALUE("Expecting a boolean value but found %s"),
		INVALID_DATATYPE_ON_LOGICAL_OPERATION_LHS("Invalid datatype %s found while performing %s operation on the left-hand-side"),
		INVALID_DATATYPE_ON_LOGICAL_OPERATION_RHS("Invalid datatype %s found while performing %s operation on the right-hand-side");
		// Add more cases if required

		String text;

		Type(String text) {
			this.text = text;
		}
	}

	@Override
	public String getDisplayExceptionType() {
		return "ExpressionException";
	}

	private final Type t;

	/**
	 * Uses the template unformatted, so a type whose text contains %s keeps the literal
	 * placeholder in its message.
	 */
	public ExpressionException(Type t) {
		super(t.text, null);
		this.t =t;
	}
	public ExpressionException(Type t, int lineNumber) {
		super(t.text, null, lineNumber);
		this.t =t;
	}

	public ExpressionException(Type t, Object... values) {
		super(String.format(t.text, values), null);
		this.t =t;
	}

	public ExpressionException(Type t, Object[] values, Range range) {
		super(String.format(t.text, values), null);
		super.setRange(range);
		this.t =t;
	}

	public ExpressionException(Exception cause, ExpressionException.Type t, Object[] values) {
		super(String.format(t.text, values), cause);
		this.t =t;
	}

	/**
	 * Hashes only the template text, which stays consistent with equals because equal exceptions
	 * share the same Type.
	 */
	@Override
	public int hashCode() {
		return t.text.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(!(obj instanceof ExpressionException)) {
			return false;
		}
		ExpressionException other = (ExpressionException) obj;
		if(!t.equals(other.t)) {
			return false;
		}
		if(range == null) {
			return other.range == null;
		}
		return range.equals(other.range);
	}

	@Override
	public @Nullable Range getRange() {
		return this.range;
	}
}
