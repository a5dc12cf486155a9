/*
 * Checked exception for integration tasks whose text comes either from a message passed in
 * directly or from one of the private ErrorType templates. Int-code constructors pick the
 * template, setters supply the function and service names, and getErrMsg substitutes the
 * angle-bracket tokens when no direct message was given.
 */
package com.zoho.deluge.error;

public class IntegrationException extends Exception{
	/**
	 * These codes are matched only against this class's ErrorType and are independent of
	 * ErrorConstants numbers with the same values.
	 */
	public static final int INTEGRATION_EXCEPTION_INT= 100;
	public static final int UNSUPPORTED_CONN_EXCEPTION_INT = 101;
	public static final int CONNECTION_EXCEPTION_INT = 102;
	public static final int INVALID_MAP_INT = 103;
	public static final int INVALID_LIST_INT = 104;
	public static final int FILE_LENGTH_EXCEPTION_INT = 105;
	public static final int FILE_LENGTH_EXCEPTION_INT_5MB = 106;
	public static final int NULL_ARGUMENT_EXCEPTION_INT = 107;
	public static final int NON_PORTAL_ACCOUNT_EXCEPTION_INT = 108;
	public static final int INVALID_COLLECTION_INT = 109;
	public static final int EMPTY_COLLECTION_INT = 110;

	/**
	 * Used as regular expressions by replaceAll; angle brackets and underscores have no special
	 * meaning there, so each token matches itself literally.
	 */
	public static final String CONNECTION_LINK_NAME = "<CONNECTION_LINK_NAME>";
	public static final String FULL_FUNCTION_NAME = "<FULL_FUNCTION_NAME>";
	public static final String INTEGRATION_SERVICE_NAME = "<INTEGRATION_SERVICE_NAME>";
	public static final String ARGUMENT_INDEX = "<ARGUMENT_INDEX>";
	
	private String connectionLinkName;
	/**
	 * Templates are fixed strings kept in code, not looked up from a properties file.
	 */
	private enum ErrorType
    {
        UNSUPPORTED_CONN_EXCEPTION(UNSUPPORTED_CONN_EXCEPTION_INT, "The connection '<CONNECTION_LINK_NAME>' is not supported for '<INTEGRATION_SERVICE_NAME>' Integration Task."), 
        INTEGRATION_EXCEPTION(INTEGRATION_EXCEPTION_INT, "An internal error occurred on executing the integration task '<FULL_FUNCTION_NAME>'."),
        CONNECTION_EXCEPTION(CONNECTION_EXCEPTION_INT, "Error occurred in establishing connection using '<CONNECTION_LINK_NAME>'."), 
        INVALID_MAP_EXCEPTION(INVALID_MAP_INT, "Argument type mismatch - Found 'COLLECTION' but Expected '[MAP]'  for the <FULL_FUNCTION_NAME>."), 
        INVALID_LIST_EXCEPTION(INVALID_LIST_INT, "Argument type mismatch - Found 'COLLECTION' but Expected '[LIST]'  for the <FULL_FUNCTION_NAME>."), 
        FILE_LENGTH_EXCEPTION(FILE_LENGTH_EXCEPTION_INT, "The <FULL_FUNCTION_NAME> integration task failed because the size of the supplied input file exceeded the allowed limit of 10MB."), 
        FILE_LENGTH_EXCEPTION_FOR_5MB(FILE_LENGTH_EXCEPTION_INT_5MB, "The <FULL_FUNCTION_NAME> integration task failed because the size of the supplied input file exceeded the allowed limit of 5MB."), 
        NULL_ARGUMENT_EXCEPTION(NULL_ARGUMENT_EXCEPTION_INT, "'Null' or empty values cannot be passed as arguments for the <FULL_FUNCTION_NAME> integration task."), 
        NON_PORTAL_ACCOUNT_EXCEPTION(NON_PORTAL_ACCOUNT_EXCEPTION_INT, "Kindly configure platForm AI Portal."), 
        EMPTY_COLLECTION_EXCEPTION(EMPTY_COLLECTION_INT, "Argument 'COLLECTION' is empty for the <FULL_FUNCTION_NAME>."),
        INVALID_COLLECTION_EXCEPTION(INVALID_COLLECTION_INT, "The value supplied to the parameter at index <ARGUMENT_INDEX> is a list for <FULL_FUNCTION_NAME>. Expected value is a key-value type collection.");

        private int errorCode = -1;
        private String errTemplate = null;

        ErrorType(int code, String errTemplate)
        {
            errorCode = code;
            this.errTemplate = errTemplate;
        }

        /**
         * Linear scan by code, returning null for a code with no template, e.g. 99.
         */
        public static ErrorType getErrorType(int code)
        {
            ErrorType[] errArr=ErrorType.values();
            for (ErrorType errTemplate : errArr)
            {
                if(errTemplate.errorCode==code)
                {
                    return errTemplate;
                }
            }
            return null;
        }
    }

	/**
	 * The no-argument and String constructors keep this default template.
	 */
	private ErrorType errorType = ErrorType.INTEGRATION_EXCEPTION;
	private String fullfnsname;
	private String integrationServiceName;
	private Integer argumentIndex;
	private String errMessage;
	private String[] msgArr;


	public IntegrationException() 
	{
	}

	public IntegrationException(String errMessage) 
	{
		this.errMessage = errMessage;
	}
	
	public IntegrationException(int errCode) 
	{
		errorType = ErrorType.getErrorType(errCode);
	}
	
	public IntegrationException(int errCode,String connectionLinkName)
	{
		errorType = ErrorType.getErrorType(errCode);
		this.connectionLinkName = connectionLinkName;
	}

	public IntegrationException(int errCode, Integer argumentIndex)
	{
		this.errorType = ErrorType.getErrorType(errCode);
		this.argumentIndex = argumentIndex;
	}
	
	public String getErrMsg() 
	{
	    // A non-empty direct message wins outright; an empty string falls through to the template.
	    if(this.errMessage != null && !this.errMessage.isEmpty())
	    {
	        return this.errMessage;
	    }
	    // Each token in the chosen template needs its field set first, because replaceAll throws
	    // on a null replacement once it finds a match, while a token absent from the template
	    // leaves its field unread. argumentIndex goes through string concatenation, so an unset
	    // index prints as "null". Example: INVALID_COLLECTION_EXCEPTION with index 2 and function
	    // name "abc.fn" gives "The value supplied to the parameter at index 2 is a list for
	    // abc.fn. Expected ...".
	    return this.errorType.errTemplate.replaceAll(FULL_FUNCTION_NAME, this.fullfnsname).replaceAll(CONNECTION_LINK_NAME, this.connectionLinkName).replaceAll(INTEGRATION_SERVICE_NAME, this.integrationServiceName).replaceAll(ARGUMENT_INDEX, ""+this.argumentIndex);
	}

	
	public void setFullFunctionName(String fullfnsname) 
	{
		this.fullfnsname = fullfnsname;
	}
	
	public void setIntegrationServiceName(String integrationServiceName) 
	{
		this.integrationServiceName = integrationServiceName;
	}

	/**
	 * Stored for callers only; getErrMsg does not read it.
	 */
	public String[] getMsgArr() {
		return msgArr;
	}

	public void setMsgArr(String[] msgArr) {
		this.msgArr = msgArr;
	}
}
