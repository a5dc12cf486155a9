/*
 * Reports malformed or out-of-limit number literals and values, formatting a Type message with
 * String.format and recording a line number and, optionally, a Range. Code in this package that
 * names NumberFormatException refers to this class, not java.lang.NumberFormatException, unless it
 * imports the JDK one.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

public class NumberFormatException extends SuperDelugeException {

    @Override
    public String getDisplayExceptionType() {
        return "NumberFormatException";
    }

    public static enum Type{

        /**
         * The three limit messages use %d, so their value must be an integer type; a String
         * argument makes String.format throw IllegalFormatConversionException.
         */
        INTEGER_DIGITS_EXCEEDED("The number of integer digits exceeded the allowed limit of %d"),
		DECIMAL_PLACES_EXCEEDED("The number of decimal places exceeded the allowed limit of %d"),
		DECIMAL_DIGIT_PLACES_EXCEEDED("The number literal length exceeded the allowed limit of %d characters"),
        UNSUPPORTED_NUMBER("Unsupported number"),
		INVALID_NUMBER_CHARACTER("Character %s is neither a decimal digit number, decimal point, nor \"e\" notation exponential mark"),
		NUMBER_LITERAL_CANNOT_BE_EMPTY("No digits found."),
		NUMBER_REACHED_INFINITY("Number reached infinity"),
        EXPONENTIAL_DIGITS_EXCEEDED("Exponential digit exceed greater than 99"),
        INT_VALUE_REQUIRED("Integer only value allowed in this function");

        String message;
		Type(String message) {
            this.message = message;
        }
        public String getMessage() {
            return this.message;
        }
    }

	/**
	 * The Type is not stored; only its message survives.
	 */
	public NumberFormatException(Type type) {
        super(type.getMessage(), null);
    }
	public NumberFormatException(Type type, int lineno) {
        super(type.getMessage(), null, lineno);
    }

	public NumberFormatException(Type type, Range range) {
		super(type.getMessage(), null, range.getStartLine());
		super.setRange(range);
	}
	
	public NumberFormatException(Type type, Object... values) {
		super(String.format(type.getMessage(), values), null);
	}

	public NumberFormatException(Type type, Object[] values, int lineno) {
		super(String.format(type.getMessage(), values), null, lineno);
	}

	public NumberFormatException(Type type, Object[] values, Range range) {
		super(String.format(type.getMessage(), values), null, range.getStartLine());
		super.setRange(range);
	}

    @Override
    public boolean equals(Object obj) {
        // Compares getMessage, which already includes the location suffix, plus the line number;
        // hashCode adds the line number to the message hash to agree with this.
        if(obj instanceof NumberFormatException) {
			return this.getMessage().equals(((NumberFormatException)obj).getMessage()) && this.getLineNumber() == ((NumberFormatException)obj).getLineNumber();
        }
        return false;
    }
    @Override
    public int hashCode() {
        return this.getMessage().hashCode()+this.getLineNumber();
    }
}
