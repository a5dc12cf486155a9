package com.zoho.deluge.v2.core.logger;

/**
 * An execution logger instance will be unique for every execution log
 * 
 */
public interface ExecutionLogger {
	
	/**
	 * Supported execution log type in Deluge. \n
	 *
	 */
	public enum Type {
		/**
		 * INFO is the type every InfoLogger reports; the other types are for other logger kinds.
		 */
		INFO,
		INVOKE_URL,
		INVOKE_API,
		DATA_ACCESS;
	}
	
	/**
	 * Different data type values of execution logs. \n
	 *
	 */
	public enum DataType {
	    BOOLEAN("Boolean"),
	    TEXT("Text"),
	    NUMBER("Number"),
	    COLLECTION("Collection"),
	    DATE_TIME("DateTime"),
	    DATE("Date"),
	    TIME("Time"),
	    DURATION("Duration"),
	    FILE("File"),
	    CUSTOM_MODULE("Custom Module"),
	    RECORD("Record"),
	    HTTP_RESPONSE("Http Response"),
	    KEY_VALUE("Key Value"),
	    NULL("Null"),
	    /**
	     * Unlike the other labels, this one is lower case.
	     */
	    VOID("void");

	    private final String dataTypeVal;

	    DataType(String val) {
	        this.dataTypeVal = val;
	    }

	    /**
	     * Returns the display label, for example "Custom Module" for CUSTOM_MODULE.
	     */
	    public String getValue() {
	        return dataTypeVal;
	    }
	}
	
	/**
	 * Stored text value of the execution log
	 * @return result
	 */
	String getTextValue();
	
	/**
	 * Execution log type
	 * @return result
	 */
	Type getLoggerType();
	
	/**
	 * Time at which the execution log was created
	 * @return result
	 */
	Long getLoggerTime();
	
	/**
	 * Logger dataobject
	 * @return result
	 */
	Object getLoggerDataObject();
}
