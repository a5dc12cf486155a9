/*
 * Unchecked file error carrying a single message, code 21008, whose template names the file
 * formats that may be iterated. Both constructors accept only FileExceptionMessages and hand
 * formatting and storage to FunctionExecutionException.
 */
package com.zoho.deluge.v1.exceptions.messages;

public class FileException extends FunctionExecutionException {

    public static enum FileExceptionMessages implements FunctionExecutionExceptionMessage {

        /**
         * Needs one argument for its %s; for example {"CSV"} yields 'CSV file formates are only
         * supported to iterate.'
         */
        SUPPORTED_FORMATES_ONLY(21008, "%s file formates are only supported to iterate.", ""),
        ;

        private int errorType;

        private String errorMessage;

        private String helpLink;

        FileExceptionMessages(int errorType, String errorMessage, String helpLink) {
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

    }

    public FileException(FileExceptionMessages datatypeErrMsg, String[] exceptionArgs, int lineNo) {
        super(datatypeErrMsg, exceptionArgs, lineNo);
    }


    /**
     * Uses the given help link instead of the entry's own.
     */
    public FileException(FileExceptionMessages datatypeErrMsg, String[] exceptionArgs, String helpLink, int lineNo) {
        super(datatypeErrMsg, exceptionArgs, helpLink, lineNo);
    }

}
