/*
 * Holds one log entry: a message object, an integer type, the creation time from the system clock,
 * and optionally a Deluge data type and a line number. The two static factories just forward to
 * the matching constructors, and the function name is filled in later through its setter.
 */
package com.zoho.deluge.logger;

import com.zoho.deluge.DataTypes;

import org.json.JSONObject;

public class DebugLogger {
	
	private DataTypes.DelugeType dataType;
	
	int type = 1;
	
	Object message = null;
	
	/**
	 * Stays -1 for entries built by the two-argument constructor, which sets no line.
	 */
	int line = -1;
	
	long logTimeMilliseconds;
	
	JSONObject trace = null;
	
	private String callFunctionName;
	
	public static DebugLogger getInstance(Object message, int type) {
		return new DebugLogger(message, type);
	}
	
	public static DebugLogger getInstance(Object message, int type,DataTypes.DelugeType dataType, int line) {
		return new DebugLogger(message, type,dataType, line);
	}
	
	DebugLogger(Object message, int type) {
		this.message = message;
		this.type = type;
		// Stamped at construction, so the time marks when the entry was created rather than when
		// it was stored.
		this.logTimeMilliseconds = System.currentTimeMillis();
	}
	
	public DebugLogger(Object message, int type,DataTypes.DelugeType dataType, int line) {
		this.message = message;
		this.type = type;
		this.logTimeMilliseconds = System.currentTimeMillis();
		this.dataType = dataType;
		this.line = line;
	}
	
	public Object getMessage() {
		return this.message;
	}
	
	public int getType() {
		return this.type;
	}
	
	public DataTypes.DelugeType getDataType() {
		return this.dataType;
	}
	
	public long getLogTimeMilliseconds() {
		return this.logTimeMilliseconds;
	}
	
	public int getLine() {
		return line;
	}

	public String getCallFunctionName() {
		return this.callFunctionName;
	}
	
	public void setCallFunctionName(String callFunctionName) {
		this.callFunctionName = callFunctionName;
	}
}
