/*
 * Sends one HTTP request and parses its response body as JSON, giving null instead of an exception
 * when any step fails. The shorter overload passes an empty header map. Parameters go into a
 * form-urlencoded body for entity-enclosing methods, otherwise into the query string.
 */
package com.zoho.deluge.util;

import com.zoho.workengine.services.integration.DoHttpRequest;
import com.zoho.workengine.services.integration.DoHttpRequest.BodyType;
import com.zoho.workengine.services.integration.DoHttpRequest.HttpMethod;
import com.zoho.workengine.services.integration.DoHttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONTokener;

public class ExecuteRequestUtil {
	private static Logger out = Logger.getLogger(ExecuteRequestUtil.class.getName());
	public static Object executeMethod(String urlString, HttpMethod method, Map<Object, Object> paramsMap){
		return executeMethod(urlString, method, paramsMap, new HashMap<String, String>());
	}
	public static Object executeMethod(String urlString, HttpMethod method, Map<Object, Object> paramsMap, Map<String, String> headerMap){
		try {
			DoHttpRequest requestObj = new DoHttpRequest(urlString,method, headerMap);
			// With a null params map the request is sent with neither body nor query parameters.
			if(paramsMap != null){
				if(HttpMethod.isEntityEnclosingMethod(method)){
					requestObj.setRequestBody(paramsMap, BodyType.FORMURLENCODED.getContentType());	
				}else{
					requestObj.setQueryParameters(paramsMap);
				}
			}
			DoHttpResponse response =requestObj.execute();
			// A non-String body throws ClassCastException, which the catch turns into a null
			// result.
			String responseString = (String) response.getBody();
			// nextValue returns the first JSON value, so callers may get an object, array, string,
			// number or boolean.
			return new JSONTokener(responseString).nextValue();
		}catch(Exception e) {
			out.log(Level.INFO,"Error while executing Request {0}",e.getMessage());
		}
		return null;
	}
}
