/*
 * Registers the Deluge built-ins toXMLList, toJSONList and getJSON as annotated FunctionHolder
 * lambdas that read their first argument as text. toXMLList splits its input and passes each piece
 * to convertToXMLFormat, which tries map, list and raw XML readings in turn and renders through
 * XMLCharReplace into an XMLTemplateData. The JSON functions parse with org.json and report a
 * JSONException as a BuiltInFunctionException of type INVALID_JSON_FORMAT.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin.xml;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.collection.DelugeHashMap;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XMLFunctions {

    public static final boolean XML_PARSING_ENABLE = false;

    @FunctionHolderAnnotation( name = "", argument1 = DelugeText.class, names = { "toXMLList" }, isAppliedFunction = true, isMutable = false, argumentCount = 1, returnClass = DelugeCollection.class)
    public static final FunctionHolder TO_XML_LIST = (ee, arguments) -> {
    	
        String xmlListString = ((DelugeText) arguments[0]).getTextValue();
        
        try
        {
	        List<DelugeText> returnList = new ArrayList<DelugeText>();
			// A regex for the literal -|-, so "a-|-b" yields two pieces; String.split drops
			// trailing empty pieces, so "a-|-" yields one.
			String separator = "-\\|-";
			List<String> xmlList = Arrays.asList(xmlListString.split(separator));
			for(int i=0; i < xmlList.size(); i++) 
			{
				XMLTemplateData xmlData = null;
				xmlData = XMLFunctions.convertToXMLFormat(xmlList.get(i));
				returnList.add(xmlData.getParsedXMLContent());
			}
			// One converted DelugeText per piece, in input order.
			return new DelugeCollection((Object) returnList);
        }
        catch(Exception ex)
        {
        	// A failure in any piece becomes INVALID_XML_FORMAT, and the cause is not attached.
        	throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_XML_FORMAT, null); 
        }
        
    };
    
    @FunctionHolderAnnotation( name = "", argument1 = DelugeText.class, names = { "toJSONList"}, isAppliedFunction = true, isMutable = false, argumentCount = 1, returnClass = DelugeCollection.class)
    public static final FunctionHolder TO_JSON_LIST = (ee, arguments) -> {
		
	    String jsonString = ((DelugeText) arguments[0]).getTextValue();
	    
	    try {
		    // Text that does not start with [ is bracketed, so {"a":1} becomes a one-element list
		    // and 1,2 becomes two elements.
		    if(!jsonString.startsWith("[")) {
		    	jsonString = "["+jsonString+"]";
		    }
	    	JSONArray jsonArray = new JSONArray(jsonString);	    	
	    	List<Object> returnList = new ArrayList<Object>();	    		    	
	    	for(int index = 0; index < jsonArray.length(); index++) {
	    		// Each element, whether object or primitive, is passed on in its JSON text form.
	    		returnList.add(DelugeText.getValueFromJavaObject(jsonArray.get(index).toString()));
	    	}	    	
	    	return new DelugeCollection((Object) returnList);	    	
	    }   
	    catch(JSONException jsonEx) {
	    	throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_JSON_FORMAT);
	    }	    
    };
    
    @FunctionHolderAnnotation( name = "", argument1 = DelugeText.class, argument2 = DelugeObject.class, names = { "getJSON"}, isAppliedFunction = true, isMutable = false, argumentCount = 2, returnClass = DelugeText.class)
    public static final FunctionHolder GET_JSON = (ee, arguments) -> {
		
	    String jsonString = ((DelugeText) arguments[0]).getTextValue();
	    String key = arguments[1].getTextValue();
	    
	    try {
	    	JSONObject jsonObj = new JSONObject(jsonString);	    	
	    	// JSONObject.get throws JSONException for a missing key, so an absent key is also
	    	// reported as invalid JSON.
	    	return DelugeText.getValueFromJavaObject(jsonObj.get(key).toString());
	    }	    
	    catch(JSONException jsonEx) {
	    	throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_JSON_FORMAT);
	    }	    
    };
    
    // Tries the input as a JSON map, then as a JSON list, and finally as raw XML
    public static XMLTemplateData convertToXMLFormat(String xmlRawString) throws Exception {
    	
    	// One holder is filled by whichever reading succeeds first.
    	XMLTemplateData xmlData = new XMLTemplateData();
    	try {
    		XMLCharReplace xmlReplace = new XMLCharReplace(xmlRawString);
    		// The map renders with no outer tag, so <root> is added here as the single document
    		// element.
    		xmlData.setParsedXMLContent("<root>" + xmlReplace.toString(new DelugeCollection(new DelugeHashMap(xmlRawString))) + "</root>");
    		return xmlData;
    	}
    	catch(Exception ex) {
    		
    		try {
        		DelugeArrayList object = new DelugeArrayList(xmlRawString);   
        		DelugeHashMap hashMapObj = new DelugeHashMap();
        		// Wrapping the list under key json makes each item render as its own json element
        		// inside root.
        		hashMapObj.put(DelugeText.getInstance("json"), new DelugeCollection(object));
        		XMLCharReplace xmlReplace = new XMLCharReplace(xmlRawString);
        		xmlRawString = xmlReplace.toString(new DelugeCollection(hashMapObj));
        		xmlRawString = "<root>" + xmlRawString + "</root>";
        		xmlData.setParsedXMLContent(xmlRawString);
            	return xmlData;
    		}
    		catch(Exception jsonArrayEx) {
    			try {
            		XMLCharReplace xmlReplace = new XMLCharReplace(xmlRawString);
            		// Raw text stays XML with its text nodes CDATA-wrapped and is then trimmed; no
            		// root element is added.
            		xmlRawString = xmlReplace.getReplacedXMLString();
            		xmlRawString = xmlRawString.trim();
            		xmlData.setParsedXMLContent(xmlRawString);
            		return xmlData;
    			}
    			catch(Exception ex1) {
    				// Only the exception from the raw XML attempt leaves the method; those from
    				// the two earlier readings are discarded.
    				try {
    					throw ex1;
    				}
    				catch(Exception ex2) {
    					throw ex2;
    				}
    			}
    		}
    	}    	
    }
}
