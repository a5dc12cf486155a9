/*
 * Checked exception for integration task errors, built on FunctionException.
 * IntegrationTaskExceptionMessages supplies codes 3001 to 3005 with templates and help links, and
 * the int constants repeat those codes. Constructors accept any FunctionExceptionMessage, so the
 * common 2000-range messages can be raised through this type too. Formatting happens in the
 * parent.
 */
package com.zoho.deluge.v1.exceptions.messages;

public class IntegrationTasksExceptions extends FunctionException {

    public static final int INVALID_MODULE_NAME = 3001;

    public static final int UNSUPPORTED_FUNCTION = 3002;

    /**
     * Declared out of numeric order, with 3004 here and 3003 next; the enum entries follow the
     * same order.
     */
    public static final int UNSUPPORTED_FUNCTION_WITHOUT_CONNECTION = 3004;

    public static final int BLOCKED_FUNCTION = 3003;

    public static final int DRE_EXCEPTION_HANDLING = 3005;

    public static enum IntegrationTaskExceptionMessages implements FunctionExceptionMessage {

        INVALID_MODULE_NAME(3001, "Invalid module name for the function %s at index %s", "https://docs.example/deluge/help/"),

        UNSUPPORTED_FUNCTION(3002, "%s is not supported for this function", "https://docs.example/deluge/help/error-messages.html#Save_errors_for_functions"),

        UNSUPPORTED_FUNCTION_WITHOUT_CONNECTION(3004, "%s is not allowed to be used without connection", "https://docs.example/deluge/help/error-messages.html#Save_errors_for_functions"),

        BLOCKED_FUNCTION(3003, "You cannot save this function because %s is deprecated and will stop working soon.", ""),

        /**
         * The template is a bare %s, so the single argument becomes the whole message; because it
         * is passed as an argument, any % signs in it print literally.
         */
        DRE_EXCEPTION_HANDLING(3005, "%s", "");
        
        private int errorType;

        private String errorMessage;

        private String helpLink;

        IntegrationTaskExceptionMessages(int errorType, String errorMessage, String helpLink) {
            
            this.errorType = errorType;
            this.errorMessage = errorMessage;
            this.helpLink = helpLink;
            
        }

        @Override
        public int getErrorCode() {
            return errorType;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String getHelpLink() {
            return helpLink;
        }
    }

    public IntegrationTasksExceptions(FunctionExceptionMessage integrationErrMsg, String[] exceptionArgs, int lineNo) {
        super(integrationErrMsg, exceptionArgs, lineNo);
    }

    /**
     * The caller's help link replaces the one from the message source.
     */
    public IntegrationTasksExceptions(FunctionExceptionMessage integrationErrMsg, String[] exceptionArgs, String helpLink, int lineNo) {
        super(integrationErrMsg, exceptionArgs, helpLink, lineNo);
    }

}
