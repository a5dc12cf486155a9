/*
 * Checked exception for rejected function calls. It carries a numeric error code, a formatted
 * message, a help link and the source line number. Each error is described by a
 * FunctionExceptionMessage, which supplies code, message template and default link.
 * CommonFunctionExceptionMessages is the built-in set; other enums, such as the integration task
 * messages, implement the same interface. getMessage returns the formatted text instead of the
 * superclass message.
 */
package com.zoho.deluge.v2.exceptions.messages;

public class FunctionException extends Exception{
	
	private int errorCode;
	private String exceptionMessage;
	private String helpLink;
	private int lineNo;
	/**
	 * These int codes mirror the codes 2001 to 2006 carried by the matching enum constants.
	 */
	public static final int FUNCTION_NOT_EXISTS =  2001;	
	public static final int ARGUMENT_COUNT_MISMATCHES = 2002;
	public static final int ARGUMENT_TYPE_MISMATCHES = 2003;
	public static final int IMPROPER_FUNCTION_USAGE = 2004;
	public static final int NEEDS_TOBE_ASSIGNED = 2005;
	public static final int CANT_BE_ASSIGNED = 2006;

	
	/**
	 * Each constant pairs an error code with a String.format template whose %s slots are filled
	 * from the constructor's exceptionArgs.
	 */
	public static enum CommonFunctionExceptionMessages implements FunctionException.FunctionExceptionMessage{
		FUNCTION_NOT_EXISTS( 2001, "Function %s does not exists", "https://docs.example/help/"),
		ARGUMENT_COUNT_MISMATCHES( 2002,"No. of arguments mismatches for the function %s","https://docs.example/help/"),
		ARGUMENT_TYPE_MISMATCHES( 2003,"Argument type mismatches for the function %s at index %s","https://docs.example/help/"),
		IMPROPER_FUNCTION_USAGE( 2004,"Improper %s function usage","https://docs.example/help/"),
		NEEDS_TOBE_ASSIGNED( 2005,"%s function needs to be assigned to a variable","https://docs.example/help/error-messages.html#Save_errors_for_functions"),
		CANT_BE_ASSIGNED( 2006,"%s function cant be assigned to variable or used in expression","https://docs.example/help/error-messages.html#Save_errors_for_functions"),
		APPLIED_TYPE_MISMATCH( 2007,"The function %s cannot be used on the on variable of datatypes %s","https://docs.example/help/");
		
		private int errorType;
		private String errorMessage;
		private String helpLink;
		
		CommonFunctionExceptionMessages(int errorType,String errorMessage,String helpLink){
			this.errorType = errorType;
			this.errorMessage = errorMessage;
			this.helpLink = helpLink;
		}
		
		@Override
		public int getErrorCode(){
			return this.errorType;
		}
		
		@Override
		public String getErrorMessage() {
			return this.errorMessage;
		}

		@Override
		public String getHelpLink() {
			return this.helpLink;
		}
				
	}
	
	public static interface FunctionExceptionMessage{
		public int getErrorCode();
		public String getErrorMessage();
		public String getHelpLink();
	}
	
	
	public FunctionException(FunctionException.FunctionExceptionMessage functionErrorMsg, String[] exceptionArgs, int lineNo){
		this.errorCode = functionErrorMsg.getErrorCode();
		// The args array is passed as String.format varargs, so its entries fill the %s slots in
		// order. For example, FUNCTION_NOT_EXISTS with {"list.add"} yields "Function list.add does
		// not exists". Too few entries makes String.format throw.
		this.exceptionMessage = String.format( functionErrorMsg.getErrorMessage() , exceptionArgs);
		this.helpLink = functionErrorMsg.getHelpLink();
		this.lineNo = lineNo;
	}

	/**
	 * Same as the constructor above, except that the given helpLink replaces the message's default
	 * link.
	 */
	public FunctionException(FunctionException.FunctionExceptionMessage functionErrorMsg, String[] exceptionArgs,String helpLink, int lineNo){
		this.errorCode = functionErrorMsg.getErrorCode();
		this.exceptionMessage = String.format( functionErrorMsg.getErrorMessage() , exceptionArgs);
		this.helpLink = helpLink;
		this.lineNo = lineNo;
	}
	
	/**
	 * Returns the text formatted at construction.
	 */
	@Override
	public String getMessage() {
		return this.exceptionMessage;
	}
	
	public String getHelpLink() {
		return this.helpLink;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	public int getLineNumber() {
		return lineNo;
	}
	
}
