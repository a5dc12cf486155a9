/*
 * Reports failures raised by built-in functions. Each Type constant holds a message template. The
 * varargs constructor fills its %s markers with String.format, while the single-argument
 * constructor keeps the template as written. Equality and hashing depend only on the Type, so two
 * exceptions of one Type with different filled-in values are equal.
 */
package com.zoho.deluge.v2.core.exception;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class BuiltInFunctionException extends SuperDelugeException {


    /**
     * Fixes the serialization version so serialized instances stay readable while the class shape
     * is unchanged.
     */
    private static final long serialVersionUID = -307312599206838115L;

    @Override
    public String getDisplayExceptionType() {
        return "BuiltInFunctionException";
    }

    public enum Type {
        NULL_IN_ISBLANK(("null value can't be applied in isBlank Function")),
        INDEX_ORDER_EXCEPTION("Start index cannot be greater than the end index"),
        INDEX_OUT_OF_BOUNDS_EXCEPTION("One or more specified index values were invalid. Index value must range between 0 and the length of the text"),
        /**
         * Takes two values in order: the function name, then the input text.
         */
        DECODER_EXCEPTION("The %s function failed because the input text %s is not a hexadecimal value."),
        INVALID_ENCODED_VALUE("%s is not an valid encoded text/url."),
        INVALID_OUTPUT_TYPE("%s is invalid,allowed outputType for hmacSha function is hex/binary.Default value will be base64"),
        INVALID_OUTPUT_TYPE_SHA256("%s is invalid,allowed outputType for sha256 function is hex/binary.Default value will be hex"),
        ITERATION_LIMIT_ERROR("Salt Iteration count cannot be greater than 200."),
        ERROR_ON_ENCRYPTION("Error occurred while encryption : %s"),
        ERROR_ON_DECRYPTION("Error occurred while decryption : %s"),
        ERROR_ON_ENCRYPTION_KEY_GENERATION("Error occurred while generating encryption key"),
        INVALID_REGULAR_EXPRESSION(("%s is not a valid regular expression.")),
        /**
         * The first value fills the millisecond limit and the second the iteration limit.
         */
        REGULAR_EXPRESSION_TIMEOUT(("The regex match is taking more than %sms or going beyond %s iterations.")),
        NEITHER_EVEN_NOR_ODD(("The number '%s' is neither even nor odd because the concepts of \"even\" and \"odd\" apply only to integers.")),
        CONVERSION_ERROR(("The given '%s' cannot be converted into %s value.")),
        STRING_TO_COLLECTION_LIMIT(("String length cant be greater than %s bytes while converting to a collection.")),
        /**
         * From here to the random-range entry, templates take the function name first and the
         * rejected value second. The exception is RESTRICTED_VALUE_FOR_RANDOM_FUNCTION_MAX_MIN,
         * which takes name, minimum and maximum.
         */
        RESTRICTED_VALUE_FOR_FUNCTION(("'%s' function is restricted to values between -1 and 1, cannot take '%s'.")),
        RESTRICTED_VALUE_FOR_FUNCTION_1_TO_INFINITY(("'%s' function argument must be greater than or equal to 1, cannot take '%s'.")),
        ONLY_POSITIVE_VALUE_RESTRICTED_VALUE(("'%s' function only takes positive value, cannot take '%s'.")),
        RESTRICTED_VALUE_FOR_FUNCTION_EXPONENT(("'%s' function is restricted to values between -700 and 700, cannot take '%s'.")),
        RESTRICTED_VALUE_FOR_POWER_FUNCTION(("'%s' function is restricted to values between -1000 and 1000, cannot take '%s'.")),
        RESTRICTED_VALUE_FOR_RANDOM_FUNCTION_MAX_MIN(("'%s' function minimum value %s must be lesser than maximum value '%s'.")),
        RESTRICTED_VALUE_FOR_RANDOM_FUNCTION_RANGE(("'%s' function range greater than 1000000, give value '%s'.")),
		DATE_TIME_FORMAT_NOT_ALLOWED(("Conversion to this format '%s' is not allowed for %s. Use any other available format.")),
		DATE_TIME_ZONE_NOT_ALLOWED(("Conversion to this zone '%s' is not available. Use any other valid zone.")),
        DATE_AND_TIME_CONNOT_BE_CALCULATED(("'%s' function cannot calculate between Date and Time. Expects DateTime-Date or Time-Time.")),
        INVALID_XML_FORMAT(("InValid XML Format Exception")),
        INVALID_JSON_FORMAT(("InValid JSON Format Exception")),
        INFINITE_OR_NAN_VALUE_NOT_ALLOWED("'%s' function does not allow infinite or NaN values. Given value: '%s'"),
        VALUE_TOO_LARGE_FOR_FUNCTION("'%s' function received a value that is too large: '%s'"),
        HEX_STRING_TOO_LONG("'%s' function output hex string is too long"),
        OUTPUT_STRING_TOO_LONG("'%s' function output string is too long"),
        INVALID_LANGUAGE_TAG("'%s' function received an invalid language tag: '%s'"),
        ERROR_PROCESSING_LANGUAGE_TAG("'%s' function encountered an error processing language tag: '%s'"),
        REPEAT_COUNT_EXCEEDED("'%s' function repeat count exceeds the maximum allowed limit of %s iterations."),
        PAD_LENGTH_EXCEEDED("'%s' function padding length exceeds the maximum allowed limit of %s characters.");


        /**
         * Filled in order by String.format; fewer values than %s markers make it throw
         * MissingFormatArgumentException, while extra values are ignored.
         */
        final String text;

        Type(String text) {
            this.text = text;
        }
    }

    final public Type t;

    /**
     * Java picks this over the varargs form when no values are given, so any %s in the template
     * stays unfilled in the message.
     */
    public BuiltInFunctionException(Type t) {
        super(t.text,null);
        this.t = t;
    }

    public BuiltInFunctionException(Type t,Object... values) {
        // Example: REPEAT_COUNT_EXCEEDED with values "repeat" and 100 gives "'repeat' function
        // repeat count exceeds the maximum allowed limit of 100 iterations."
        super(String.format(t.text,values),null);
        this.t = t;
    }

    @Override
    public int hashCode() {
        // Hashes the template text, which stays consistent with equals because equal Types share
        // one template.
        return t.text.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BuiltInFunctionException && ((BuiltInFunctionException) obj).t.equals(t);
    }
}
