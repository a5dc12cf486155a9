/*
 * FunctionException subtype for errors from integration task functions. It uses its own 3000-range
 * codes. Its message enum implements the same FunctionExceptionMessage interface, so both
 * constructors simply pass through to FunctionException. Formatting, the help-link override and
 * the line number behave exactly as in the parent.
 */
package com.zoho.deluge.v2.exceptions.messages;

public class IntegrationTasksExceptions extends FunctionException {

	public static final int INVALID_MODULE_NAME = 3001;
	public static final int UNSUPPORTED_FUNCTION = 3002;
	public static final int DEPRECATED_FUNCTION = 3003;

	/**
	 * The INVALID_MODULE_NAME template has two %s slots and needs two args; the other two
	 * templates need one.
	 */
	public static enum IntegrationTaskExceptionMessages implements FunctionExceptionMessage{
		INVALID_MODULE_NAME(3001,"Invalid module name for the function %s at index %s", "https://docs.example/help/"),
		UNSUPPORTED_FUNCTION(3002,"%s is not supported for this function","https://docs.example/help/error-messages.html#Save_errors_for_functions"),
		DEPRECATED_FUNCTION(3003,"You cannot save this function because %s is deprecated and will stop working soon.","")
		;

		private int errorType;
		private String errorMessage;
		private String helpLink;
		
		IntegrationTaskExceptionMessages(int errorType,String errorMessage,String helpLink){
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

	/**
	 * Keeps the message's default help link; the overload below takes an explicit one.
	 */
	public IntegrationTasksExceptions(FunctionExceptionMessage integrationErrMsg, String[] exceptionArgs, int lineNo){
		super(integrationErrMsg, exceptionArgs, lineNo);
	}

	public IntegrationTasksExceptions(FunctionExceptionMessage integrationErrMsg, String[] exceptionArgs,String helpLink, int lineNo){
		super(integrationErrMsg, exceptionArgs, helpLink, lineNo);
	}

}
