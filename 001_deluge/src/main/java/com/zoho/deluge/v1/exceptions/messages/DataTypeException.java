/*
 * Unchecked data type error for the function engine, built on FunctionExecutionException. The
 * public int constants give the codes 4001 to 4004, and each DataTypeExceptionMessages entry
 * reuses one of them with a format template, so both names for a code stay equal. Constructors
 * pass the chosen message and arguments straight to the parent, which formats the text and keeps
 * the line number.
 */
package com.zoho.deluge.v1.exceptions.messages;

public class DataTypeException extends FunctionExecutionException {
    
    public static final int INVALID_JSON_FORMAT_EXCEPTION = 4001;
    
    public static final int INVALID_CAST_DATATYPE_EXCEPTION = 4002;

    public static final int INVALID_ESCAPE_SEQUENSE_EXCEPTION = 4003;

    public static final int INVALID_UNICODE_CHARACTER_EXCEPTION = 4004;
    
    
    public static enum DataTypeExceptionMessages implements FunctionExecutionExceptionMessage {
        
        INVALID_JSON_FORMAT(INVALID_JSON_FORMAT_EXCEPTION, "Invalid JSON Format String", ""),

        INVALID_CAST_DATATYPE(INVALID_CAST_DATATYPE_EXCEPTION, "%s can not be cast to %s", ""),

        /**
         * The doubled backslashes are Java escapes, so the stored message shows \t \n \" \' \\
         * exactly as a script writer would type them.
         */
        INVALID_ESCAPE_SEQUENSE(INVALID_ESCAPE_SEQUENSE_EXCEPTION, "Invalid escape sequence used in string. Supported formates are \\t \\n \\\" \\' \\\\ and unicode characters.", ""),

        INVALID_UNICODE_CHARACTER(INVALID_UNICODE_CHARACTER_EXCEPTION, "Invalid unicode format used in string.", ""),
        ;
        
        private int errorType;
        
        private String errorMessage;
        
        private String helpLink;
        
        DataTypeExceptionMessages(int errorType, String errorMessage, String helpLink) {
            this.errorType= errorType;
            this.errorMessage= errorMessage;
            this.helpLink= helpLink;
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
        
    }
    
    
    public DataTypeException(FunctionExecutionExceptionMessage datatypeErrMsg, String[] exceptionArgs, int lineNo) {
        super(datatypeErrMsg, exceptionArgs, lineNo);
    }


    /**
     * Replaces the help link from the message entry with the one given by the caller.
     */
    public DataTypeException(FunctionExecutionExceptionMessage datatypeErrMsg, String[] exceptionArgs,String helpLink, int lineNo) {
        super(datatypeErrMsg, exceptionArgs, helpLink,lineNo);
    }
    
}
