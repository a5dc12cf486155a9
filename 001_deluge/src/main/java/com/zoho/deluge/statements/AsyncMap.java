package com.zoho.deluge.statements;

import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.LocalValueObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * ASYNC HashMap stringbuilder  
 *
 */
public class AsyncMap extends LinkedHashMap {
    private LinkedHashMap linkedHashMap;
    private static final Logger LOGGER = Logger.getLogger(AsyncMap.class.getName());
    /**
     * The limit applies to the length of the whole builder after appending a value, not to one
     * value alone.
     */
    private static final int ARGLIMIT = 10000;

    /**
     * AsyncMap Constructor  
     *
     * @param linkedHashMap An instance of a LinkedHashMap 
     */
    public AsyncMap(LinkedHashMap linkedHashMap) {
        this.linkedHashMap = linkedHashMap;
    }

    /**
     * Returns the string format of the Async HashMap 
     * 
     * @return String value of the Async HashMap  
     */
    @Override
    public String toString(){
        try {
            StringBuilder sb = new StringBuilder();
            convertToStringBuilder(sb);
            return sb.toString();
        }catch(ExecutionException e) {
            throw e;
        }catch(Exception e) {
            return null;
        }
    }

    /**
     * Appends the string format of the Async HashMap to a given string builder  
     * 
     * @param sb An instance of String builder
     */
    public void convertToStringBuilder(StringBuilder sb)throws Exception{
        Set keyset = linkedHashMap.entrySet();
        keyset.iterator();
        sb.append("{");
        boolean firstIteration = true;
        // Keys go through valueToStringBuilder too, so String keys are JSON-quoted and count
        // toward the limit.
        for (Object x : linkedHashMap.keySet() ) {
            if (!firstIteration) {
                sb.append(',');
            } else {
                firstIteration = false;
            }
            valueToStringBuilder(x, sb);
            sb.append(':');
            valueToStringBuilder(linkedHashMap.get(x), sb);
        }
        sb.append('}');
    }

    /**
     * Converts some given object value to a string format and appends it to a given string builder 
     * 
     * @param value An Object(any data type) value to be converted to a string for appending to a string builder 
     * @param stringBuilder An instance of String builder
     */
    static void valueToStringBuilder(Object value, StringBuilder stringBuilder) throws Exception{
        // value.equals(null) also catches objects that report themselves equal to null, such as
        // JSONObject.NULL, which is then written as null.
        if (value == null || value.equals(null)) {
            stringBuilder.append("null");
        } else if (value instanceof LinkedHashMap) {
            com.zoho.deluge.statements.AsyncMap asyncMap = new com.zoho.deluge.statements.AsyncMap((LinkedHashMap)value);
            asyncMap.convertToStringBuilder(stringBuilder);
        } else if (value instanceof ArrayList) {
            com.zoho.deluge.statements.AsyncList asyncList = new com.zoho.deluge.statements.AsyncList((ArrayList)value);
            asyncList.convertToStringBuilder(stringBuilder);
        } else {
            String valueStr = com.zoho.deluge.statements.AsyncMap.valToString(value);
            // With 9,990 characters already written, an 11-character value gives 10,001 > 10,000
            // and throws error 101.
            if (valueStr.length() + stringBuilder.length() > ARGLIMIT) {
                throw ExecutionException.getInstance(101, "asyncfunctionError", "argLimitExceedInAsync", -1);
            } else {
                stringBuilder.append(valueStr);
            }
        }
    }

    /**
     * Converts some given object value to a string format
     * 
     * @param value An Object(any data type) value to be converted to a string 
     * @return converted String value 
     */
    static String valToString(Object value) throws Exception{
        // File and LocalValueObject values cannot be queued and fail with error 146.
        if (value instanceof File){
            throw ExecutionException.getInstance(146, "asyncfunctionError", "fileDataNotAllowed", -1);
        } else if (value instanceof LocalValueObject) {
            throw ExecutionException.getInstance(146, "asyncfunctionError", "formObjectNotAllowed", -1);
        } else if (value instanceof JSONString) {
            String o;
            try {
                o = ((JSONString) value).toJSONString();
            } catch (Exception e) {
                throw new ASYNCException(e);
            }
            // Fails only when toJSONString returned null, which then throws ASYNCException.
            if (o instanceof String) {
                return o;
            }
            throw new ASYNCException(o);
        } else if (value instanceof Number) {
            // Uses the org.json form, so 3.0 is written as 3, while NaN or infinite values throw.
            return JSONObject.numberToString((Number) value);
        } else if (value instanceof Timestamp || value instanceof Date || value instanceof Time){
            // Date and time values are wrapped in single quotes rather than JSON-quoted.
            return "'" + value.toString() + "'";
        } else if (value instanceof TSCollection) {
            // The parentheses wrap the list or map form, e.g. a list of 1 and 2 becomes ([1,2]);
            // any other inner type gives "()". Inner leaves are checked only against this local
            // builder, and the whole result is checked again by the caller.
            TSCollection tsValue = (TSCollection) value;
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            if (tsValue.collObj instanceof TSArrayList) {
                ArrayList tsList = (ArrayList) tsValue.collObj;
                com.zoho.deluge.statements.AsyncList asyncList = new com.zoho.deluge.statements.AsyncList(tsList);
                asyncList.convertToStringBuilder(sb);
            } else if (tsValue.collObj instanceof TSHashMap) {
                LinkedHashMap tsobj = (LinkedHashMap) tsValue.collObj;
                com.zoho.deluge.statements.AsyncMap asyncMap = new com.zoho.deluge.statements.AsyncMap(tsobj);
                asyncMap.convertToStringBuilder(sb);
            } else {
                new JSONArray();
            }
            sb.append(")");
            return sb.toString();
        } else if (value instanceof Boolean) {
            // Booleans are written unquoted as true or false.
            return value.toString();
        } else {
            // Any other value falls back to its toString form, JSON-quoted and escaped.
            return JSONObject.quote(value.toString());
        }
    }
}
