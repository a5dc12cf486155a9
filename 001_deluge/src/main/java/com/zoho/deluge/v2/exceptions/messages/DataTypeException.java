/*
 * Passes a function-execution error message, its arguments and a line number to the parent
 * exception, and ignores later calls that set the line number.
 */
package com.zoho.deluge.v2.exceptions.messages;

import com.zoho.deluge.v1.exceptions.messages.FunctionExecutionException;

public class DataTypeException extends FunctionExecutionException {
	public DataTypeException(FunctionExecutionException.FunctionExecutionExceptionMessage functionErrorMsg,
			String[] exceptionArgs, int lineNo) {
		super(functionErrorMsg, exceptionArgs, lineNo);

	}

	@Override
	public void setLineNumber(int line) {

	}
}
