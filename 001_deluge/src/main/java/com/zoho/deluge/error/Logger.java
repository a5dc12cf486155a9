/*
 * Value object holding one message, a numeric type and its creation time in milliseconds;
 * instances come from getInstance.
 */
package com.zoho.deluge.error;

import org.json.JSONObject;

public class Logger
{
	int type = 1;
	Object message = null;
	int line = -1;
	long logTimeMilliseconds;
	JSONObject trace = null;
    
	public static Logger getInstance( Object message, int type )
	{
		return new Logger( message, type );
	}
	
    Logger( Object message, int type )
    {
    	this.message = message;
    	this.type = type;
		// The timestamp is taken once, at construction.
		logTimeMilliseconds = System.currentTimeMillis();
    }
    
    public Object getMessage()
    {
    	return message;
    }
    
    public int getType()
    {
    	return type;
    }
    
    public long getLogTimeMilliseconds()
	{
		return logTimeMilliseconds;
	}
}
