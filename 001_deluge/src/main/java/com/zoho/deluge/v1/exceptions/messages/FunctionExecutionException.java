/*
 * Unchecked counterpart of the function exception, extending RuntimeException so it can be thrown
 * without being declared. It stores the code, formatted message, help link and line number taken
 * from a FunctionExecutionExceptionMessage, which the DataTypeException and FileException enums
 * implement.
 */
package com.zoho.deluge.v1.exceptions.messages;

public class FunctionExecutionException extends RuntimeException {

    private int errorCode;

    private String exceptionMessage;

    private String helpLink;

    private int lineNo;

    /**
     * String.format fills %s placeholders in order; too few arguments throw
     * MissingFormatArgumentException.
     */
    public FunctionExecutionException(FunctionExecutionExceptionMessage functionErrorMsg, String[] exceptionArgs, int lineNo) {
        errorCode = functionErrorMsg.getErrorCode();
        exceptionMessage = String.format(functionErrorMsg.getErrorMessage(), exceptionArgs);
        helpLink = functionErrorMsg.getHelpLink();
        this.lineNo = lineNo;
    }

    public FunctionExecutionException(FunctionExecutionExceptionMessage functionErrorMsg, String[] exceptionArgs, String helpLink, int lineNo) {
        errorCode = functionErrorMsg.getErrorCode();
        exceptionMessage = String.format(functionErrorMsg.getErrorMessage(), exceptionArgs);
        this.helpLink = helpLink;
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

    /**
     * Allows the stored line number to be replaced after the exception is built.
     */
    public void setLineNumber(int lineNumber) {
        lineNo = lineNumber;
    }

    public static interface FunctionExecutionExceptionMessage {

        public int getErrorCode();

        public String getErrorMessage();

        public String getHelpLink();

    }

}
