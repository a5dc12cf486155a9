package com.zoho.deluge.statements;

import com.zoho.deluge.error.ExecutionException;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * AsyncList stringbuilder  
 *
 */
public class AsyncList extends ArrayList{
    /**
     * Serialization reads only this wrapped list.
     */
    public ArrayList arrayList;
    private static final Logger LOGGER = Logger.getLogger(com.zoho.deluge.statements.AsyncList.class.getName());

    /**
     * AsyncList Constructor 
     *
     * @param arrayList An instance of ArrayList 
     */
    public AsyncList(ArrayList arrayList) {
        this.arrayList = arrayList;
    }

    /**
     * Returns the string format of the AsyncList as string object 
     * 
     * @return String value of the Async List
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
     * Appends the string format of the AsyncList to a given string builder  
     * 
     * @param sb An instance of String builder
     */
    public void convertToStringBuilder(StringBuilder sb)throws Exception {
        // An empty list gives "[]". Items go through AsyncMap.valueToStringBuilder, so its size
        // limit and type rules apply to every element.
        int len = arrayList.size();
        sb.append('[');
        for (int i = 0; i < len; i += 1) {
            if (i > 0) {
                sb.append(',');
            }
            com.zoho.deluge.statements.AsyncMap.valueToStringBuilder(arrayList.get(i), sb);
        }
        sb.append(']');
    }
}
