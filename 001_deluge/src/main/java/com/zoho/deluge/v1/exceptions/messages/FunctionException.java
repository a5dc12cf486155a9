/*
 * Checked exception for function errors, holding a numeric code, a formatted message, a help link
 * and a source line number. Message sources implement the nested FunctionExceptionMessage
 * interface. CommonFunctionExceptionMessages supplies codes 2001 to 2012, and the int constants
 * repeat some of those codes for callers that need a plain number. A constructor takes one message
 * source, formats its template with the given arguments and fixes all four values, since the class
 * offers getters but no setters.
 */
package com.zoho.deluge.v1.exceptions.messages;

public class FunctionException extends Exception {


    public static interface FunctionExceptionMessage {

        public int getErrorCode();

        public String getErrorMessage();

        public String getHelpLink();

    }


    /**
     * Each constant matches the code of the enum entry with the same name; entries 2007 to 2010
     * and 2012 have no constant.
     */
    public static final int FUNCTION_NOT_EXISTS = 2001;

    public static final int ARGUMENT_COUNT_MISMATCHES = 2002;

    public static final int ARGUMENT_TYPE_MISMATCHES = 2003;

    public static final int IMPROPER_FUNCTION_USAGE = 2004;

    public static final int NEEDS_TOBE_ASSIGNED = 2005;

    public static final int CANT_BE_ASSIGNED = 2006;

    public static final int DEPRECATED_INTEGRATION_FUNCTION = 2011;

    public static enum CommonFunctionExceptionMessages implements FunctionExceptionMessage {

        FUNCTION_NOT_EXISTS(2001, "Function %s does not exists", "https://docs.example/deluge/help/"),

        ARGUMENT_COUNT_MISMATCHES(2002, "No. of arguments mismatch for the %s function '%s'", "https://docs.example/deluge/help/"),

        ARGUMENT_TYPE_MISMATCHES(2003, "Argument type mismatches for the %s function '%s' at index %s", "https://docs.example/deluge/help/"),

        IMPROPER_FUNCTION_USAGE(2004, "Improper %s function usage", "https://docs.example/deluge/help/"),

        NEEDS_TOBE_ASSIGNED(2005, "%s function needs to be assigned to a variable", "https://docs.example/deluge/help/error-messages.html#Save_errors_for_functions"),

        CANT_BE_ASSIGNED(2006, "%s function cant be assigned to variable or used in expression", "https://docs.example/deluge/help/error-messages.html#Save_errors_for_functions"),

        APPLIED_TYPE_MISMATCH(2007, "The function %s cannot be used on the variable of datatypes %s", "https://docs.example/deluge/help/"),

        PASS_VALUE_DIRECTLY(2008, "Expression is not supported for simple/detailed response argument. Please provide literal as 'true' or 'false' for function %s at argument %s", "https://docs.example/deluge/help/"),

        PARAMETER_TYPE_MISMATCHES(2009, "%s datatype mismatches for %s, found %s required %s.", "https://docs.example/deluge/help/"),

        UNKNOWN_EXCEPTION(2010, "%s", "https://docs.example/deluge/help/"),

        DEPRECATED_INTEGRATION_FUNCTION(2011, "Deprecated integration task has been used in this function.", ""),

        CONNECTION_LINK_NAME_INVALID(2012, "%s connection doesnot exists", ""),

        ;


        private int errorType;

        private String errorMessage;

        private String helpLink;

        CommonFunctionExceptionMessages(int errorType, String errorMessage, String helpLink) {
            this.errorType = errorType;
            this.errorMessage = errorMessage;
            this.helpLink = helpLink;
        }

        public int getErrorCode() {
            return errorType;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getHelpLink() {
            return helpLink;
        }

        // Returns the message template for the given error code, or null if none matches.
        public static String getErrorMessage(int errorCode) {

            // Scans entries in declaration order and stops at the first code match; codes here are
            // distinct, so at most one entry fits. Codes from other FunctionExceptionMessage
            // enums, such as 3001, are not found, and the template comes back with its %s
            // unfilled.
            for (CommonFunctionExceptionMessages functionException : values()) {

                if (functionException.errorType == errorCode) {

                    return functionException.getErrorMessage();
                }
            }

            return null;

        }
    }


    private int errorCode;

    private String exceptionMessage;

    private String helpLink;

    private int lineNo;


    /**
     * Formats the template with exceptionArgs by position; for ARGUMENT_TYPE_MISMATCHES,
     * {"string", "substring", "2"} gives "Argument type mismatches for the string function
     * 'substring' at index 2". Too few arguments make String.format throw
     * MissingFormatArgumentException, and surplus ones are dropped.
     */
    public FunctionException(FunctionExceptionMessage functionErrorMsg, String[] exceptionArgs, int lineNo) {
        errorCode= functionErrorMsg.getErrorCode();
        exceptionMessage=  String.format(functionErrorMsg.getErrorMessage(), exceptionArgs);
        helpLink= functionErrorMsg.getHelpLink();
        this.lineNo = lineNo;
    }


    /**
     * Same formatting, but the caller's help link replaces the one in the message source.
     */
    public FunctionException(FunctionExceptionMessage functionErrorMsg, String[] exceptionArgs, String helpLink, int lineNo) {
        errorCode= functionErrorMsg.getErrorCode();
        exceptionMessage=  String.format(functionErrorMsg.getErrorMessage(), exceptionArgs);
        this.helpLink= helpLink;
        this.lineNo = lineNo;
    }

    @Override
    public String getMessage() {
        return exceptionMessage;
    }

    public String getHelpLink() {
        return helpLink;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getLineNumber() {
        return lineNo;
    }

}
