/*
 * Records one INFO execution log entry: the text, its data type, the script line and the calling
 * function name, stamped with the creation time in epoch milliseconds. Equality and hashing use
 * only the text, data type and line number, so two entries made at different times or from
 * different functions compare equal when those three match.
 */
package com.zoho.deluge.v2.core.logger;

import java.io.Serializable;
import java.util.Objects;

public class InfoLogger implements ExecutionLogger, Serializable {
	private String infoLogText;
	private ExecutionLogger.DataType dataType;
	private int lineNumber;
	private long loggerTime;
	private String callFunctionName;
	
	public InfoLogger(String infoLogText, DataType dataType, int lineNumber, String functionName) {
		this.infoLogText = infoLogText;
		this.dataType = dataType;
		this.lineNumber = lineNumber;
		this.callFunctionName = functionName;
		// The time is captured once, at construction, and never changed afterwards, so it marks
		// when the entry was built.
		this.loggerTime = System.currentTimeMillis();
	}
	
	@Override
	public String getTextValue() {
		return this.infoLogText;
	}
	
	@Override
	public ExecutionLogger.Type getLoggerType() {
		return ExecutionLogger.Type.INFO;
	}

	@Override
	public Long getLoggerTime() {
		return this.loggerTime;
	}

	@Override
	public Object getLoggerDataObject() {
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof InfoLogger))
			return false;
		InfoLogger other = (InfoLogger) obj;
		return lineNumber == other.lineNumber && Objects.equals(infoLogText, other.infoLogText)
				&& dataType == other.dataType;
	}

	@Override
	public int hashCode() {
		int result = Objects.hashCode(infoLogText);
		result = 31 * result + Objects.hashCode(dataType); // do same as above with
															// dataType
		result = 31 * result + lineNumber; // treat primitive numbers differently
		return result;
	}
	
	@Override
	public String toString() {
		return this.getLoggerType() + "::" + this.lineNumber + "::" + this.infoLogText;
	}
}
