/*
 * Unchecked exception raised during script execution, carrying an int error code, a source line,
 * and properties keys for its message and cause rather than final text. Every static getInstance
 * overload ends in the seven-argument one, which constructs the exception and then attaches the
 * cause placeholder array. getMessage and getErrorCause resolve their keys through a properties
 * file loaded once in a static block, fill {0}, {1}, ... slots from the placeholder arrays and
 * cache the result.
 */
package com.zoho.deluge.error;

import com.adventnet.workengine.util.URLUtil;
import com.zoho.deluge.execute.ExecutionReferencer;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class ExecutionException extends RuntimeException
{

    /**
     * The constructor leaves this null; it is only reached through the getter and setter.
     */
    ExecutionException rootExcep = null;
    String causeKey;
    String errorKey;
    /**
     * Cache of the resolved message text; null until getMessage runs.
     */
    String message = null;
    JSONObject trace = null;
    /**
     * Cache of the resolved cause text, filled on the first getErrorCause call.
     */
    String cause = null;
    int line;
    String[] placeholders;
    String[] causeArr = null;
    int errorCode;
    String blockId = null;

    private static final String EXCEPTION_URL = URLUtil.rebrand_URL;
    private static final String EXCEPTIONFILEURL = EXCEPTION_URL + "executionExceptions.properties";
    private static final String MESSAGE = "message";
    private static final String LINENO = "line_number";
    /**
     * Separate from ErrorConstants.prop although both load the same file; a failed load leaves it
     * empty, so every key resolves to itself.
     */
    private static Properties prop = new Properties();

    static
    {
        try {
            File f = new File(EXCEPTIONFILEURL);
            try (FileInputStream in = new FileInputStream(f)) {
                prop.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ExecutionException getInstance(int errorCode, String causeKey, String message, int line)
    {
        return getInstance(errorCode, causeKey, message, null, line,null);
    }
    public static ExecutionException getInstance(int errorCode, String causeKey, String message, int line,Throwable cause)
    {
        return getInstance(errorCode, causeKey, message, null, line,cause);
    }
    public static ExecutionException getInstance(int errorCode, String message,String[] placeholders, int line,Throwable cause)
    {
        return getInstance(errorCode,null,null, message,placeholders,line,cause);
    }

    
    public static ExecutionException getInstance(int errorCode, String causeKey,String message, String[] placeholders, int line,Throwable cause)
    {
        return getInstance(errorCode, causeKey,null, message, placeholders, line, cause);
    }

    public static ExecutionException getInstance(int errorCode, String causeKey,String message, String[] placeholders, int line)
    {
        return getInstance(errorCode, causeKey,null, message, placeholders, line, null);
    }
    public static ExecutionException getInstance(int errorCode, String causeKey,String[] causeArr,String message, String[] placeholders, int line)
    {
        return getInstance(errorCode, causeKey,causeArr, message, placeholders, line,null);
    }
    /**
     * The constructor has no causeArr parameter, so the array is attached here before the instance
     * is returned.
     */
    public static ExecutionException getInstance(int errorCode, String causeKey,String[] causeArr,String message, String[] placeholders, int line,Throwable cause)
    {
        ExecutionException excep= new ExecutionException(errorCode, causeKey, message, placeholders, line,cause);
        excep.setCauseArr(causeArr);
        return excep;
    }


    public static void fileLimitExcep(ExecutionReferencer referencer,CommonTree statementTree)
    {
       ErrorUtil.throwLimitError(referencer,0,null,"statementLimitExceed", statementTree);
    }

    ExecutionException(int errorCode, String causeKey, String message, String[] placeholders, int line,Throwable cause)
    {
        // getMessage is overridden below, so the detail text RuntimeException derives from the
        // cause is never returned.
        super(cause);
        this.errorCode = errorCode;
        this.causeKey = causeKey;
        // The message argument is stored as a key, not as text.
        this.errorKey = message;
        this.line = line;
        this.placeholders = placeholders;
    }
    /**
     * The first call resolves errorKey with the placeholders and caches it; a null result is not
     * cached, so it is looked up again on each call.
     */
    @Override
    public String getMessage() {
        if(this.message !=null)
        {
            return this.message;
        }
        this.message = getValueforException(this.errorKey,placeholders,this.line);
        return this.message;
    }

    public String getCauseKey()
    {
    	return this.causeKey;
    }
    
    /**
     * Same lazy scheme as getMessage but with causeKey and causeArr; setCauseArr after the first
     * call does not change the cached text.
     */
    public String getErrorCause()
    {
        if(this.cause !=null)
        {
            return this.cause;
        }
        this.cause = getValueforException(causeKey,this.causeArr,this.line);
        return this.cause;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public JSONObject getTrace()
    {
        return this.trace;
    }

    public void setTrace(JSONObject trace)
    {
        this.trace = trace;
    }

    public int getLine()
    {
        return line;
    }

    public void setLine(int line)
    {
        this.line = line;
    }

    public void setCauseArr(String[] causeArr) {
        this.causeArr = causeArr;
    }
	
	/**
	 * A key absent from the properties comes back unchanged, so callers may pass literal text as
	 * the key. With template "Limit {0} of {1}" and args ["5","10"], each {i} present is replaced
	 * in turn, giving "Limit 5 of 10"; quoteReplacement keeps $ and \ in an argument literal.
	 */
	public String getValueforException(String key,String[] argArr,int lineNo)
    {
        String val = key;
        try
        {
            if (prop.containsKey(val))
            {
            	val = prop.getProperty(key);
            	if(argArr!=null){
                    // fills the {i} placeholders of the message template with the given arguments
                    for (int i = 0; (argArr != null && i < argArr.length); i++) {
                        if(val.contains("{" + i + "}")){
                        val = val.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(argArr[i]));
                        }
                    }
            	}
            }
        }
        catch (Exception e)
        {
            // Any exception, such as Properties rejecting a null key or quoteReplacement rejecting
            // a null argument, is swallowed and the value as filled so far is returned; a null key
            // therefore yields null.
            e.getMessage();
        }
        return val;
    }
       
    public ErrorConstants.ErrorType getErrorType()
    {
    	return ErrorConstants.ErrorType.getErrorType(this.errorCode);
    }
    public ExecutionException getRootExcep()
    {
        return rootExcep;
    }

    public void setRootExcep(ExecutionException rootExcep)
    {
        this.rootExcep = rootExcep;
    }

    /**
     * Produces e.g. "Error at line : 12, " followed by the resolved message, and fills the message
     * cache as a side effect.
     */
    @Override
    public String toString() {
        return "Error at line : "+getLine()+", "+ getMessage();
    }

    /**
     * Reads the cached field directly, so the "message" entry is null unless getMessage has
     * already been called.
     */
    public Map<String,Object> getExceptionMap(){
        Map<String,Object> exceptionDetails = new HashMap<>();
        exceptionDetails.put(MESSAGE, this.message);
        exceptionDetails.put(LINENO,this.line);
        return exceptionDetails;
    }

    public Throwable getExceptionCause(){
        return super.getCause();
    }
    
    public String getErrorKey(){
    	return this.errorKey;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public String getBlockId() {
        return blockId;
    }
}
