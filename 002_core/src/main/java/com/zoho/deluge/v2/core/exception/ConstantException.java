/*
 * Reports problems found while building constant values such as strings, dates, numbers, durations
 * and collections. A Type constant supplies a message template that the constructors fill with
 * String.format, optionally keeping an underlying cause. Equality and hashing use only the Type,
 * so the filled-in values and the cause do not affect them.
 */
package com.zoho.deluge.v2.core.exception;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ConstantException extends SuperDelugeException {

    @Override
    public String getDisplayExceptionType() {
        return "ConstantException";
    }

    public enum Type {
        STRING_SIZE_EXECEEDED(("The size of the string is more than %s characters which is not allowed")),
        VALUE_TO_STRING_ISSUE(("Error while converting to String")),
        STRING_NOT_TERMINATED(("The string is not terminated properly at index %s")),
        ILLEGAL_ESCAPE_SEQUENCE_FOUND(("The string contanins improper escape sequence at index %s")),
        INVALID_DATA_FOUND(("Invalid data found constant expression")),
        /**
         * The indexed %1$s and %2$s take the value first and the format pattern second.
         */
        UNPARSABLE_DATE_TIME(("Error while parsing Date-Time value %1$s with format %2$s")),
        UNPARSABLE_DATE(("Error while parsing Date value %1$s with format %2$s")),
        UNPARSABLE_TIME(("Error while parsing Time value %1$s with format %2$s")),
        DATE_TIME_FORMAT_ISSUE(("Improper Date-Time value is improperly formated. Please follow the application or universal format for Date-Time String")),
        DATE_FORMAT_ISSUE(("Improper Date value is improperly formated. Please follow the application or universal format for Date-Time String")),
        TIME_FORMAT_ISSUE(("Improper Time value is improperly formated. Please follow the application or universal format for Date-Time String")),
        DATE_TIME_VALUE_CROSSES_VALID_LIMIT(("The Date-Time (%1$s) Value crossess the allowed limit")),
        /**
         * Shares its text with LIST_SIZE_EXCEEDED, so the two hash alike but still compare
         * unequal, because equals checks the Type.
         */
        MAP_SIZE_EXCEEDED(("Collection items crossed %1$s limit")),
        LIST_SIZE_EXCEEDED(("Collection items crossed %1$s limit")),
        ROWS_READ_LIMIT_EXCEEDED(("Number of rows read exceeded the allowed limit of %s")),
        ROWS_WRITE_LIMIT_EXCEEDED(("Number of rows write exceeded the allowed limit of %s")),
        DECIMAL_PLACES_EXCEEDED(("The number of decimal and digit places exceeded the allowed limit of 100")),
        DECIMAL_DIGIT_PLACES_EXCEEDED(("The number of decimal or digit places exceeded the allowed limit of 50")),
        UNSUPPORTED_NUMBER(("Unsupported number")),
        INVALID_NUMBER_CHARACTER(("Character %s is neither a decimal digit number, decimal point, nor \"e\" notation exponential mark")),
        NUMBER_LITERAL_CANNOT_BE_EMPTY(("No digits found.")),
        EXPONENTIAL_DIGITS_EXCEEDED(("Exponential digit exceed greater than 99")),
        DURATION_VALUE_EXCEEDED(("Duration component '%s' value %s exceeds the allowed limit of 999"));
        String text;

        Type(String text) {
            this.text = text;
        }

    }

    /**
     * Package-private, so only code in this package can read the kind directly.
     */
    final Type t;

    public ConstantException(Type t) {
        super(t.text, null);
        this.t = t;
    }

    /**
     * Takes an Object array rather than varargs and fills the template in order:
     * STRING_NOT_TERMINATED with {12} gives "The string is not terminated properly at index 12".
     */
    public ConstantException(Type t, Object[] values) {
        super(String.format(t.text, values), null);
        this.t = t;
    }

    /**
     * Keeps the underlying exception as the cause so its stack trace stays attached.
     */
    public ConstantException(Exception cause, Type t, Object[] values) {
        super(String.format(t.text, values), cause);
        this.t = t;
    }

    @Override
    public int hashCode() {
        return t.text.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConstantException && ((ConstantException) obj).t.equals(t);
    }


}
