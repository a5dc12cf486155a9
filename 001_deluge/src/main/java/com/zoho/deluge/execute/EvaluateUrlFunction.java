/*
 * Implements the URL builtins (GET, POST, PUT, DELETE and a generic invoke) as overloads that all
 * end in BuiltInUtil.invokeUrl. The short overloads set the header map to null and isSimple to
 * true, then forward to a four-argument form. That form escapes the URL with URI.escape and passes
 * either a Map body or a String body, each in its own argument slot. Every call carries the
 * whitelist and webhook logger held by the instance, and most of them merge detailsMap into the
 * headers through addDelugeHeaders. The invokeurl forms send the URL unescaped and take the HTTP
 * method as a string.
 */
package com.zoho.deluge.execute;

import HTTPClient.URI;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.logger.WebhookLogger;
import com.zoho.deluge.util.BuiltInUtil;
import com.zoho.workengine.services.integration.DoHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EvaluateUrlFunction 
{
  /**
   * Extra headers merged into requests that pass through addDelugeHeaders. When it is null, only
   * the caller's headers are sent.
   */
  private Map<String,String> detailsMap = null;
  private List<Map<String,String>> whitelistedURLs = null;
  private WebhookLogger webhookLogger = null;

  public EvaluateUrlFunction( Map<String,String> productDetailsMap ,List<Map<String,String>> whitelistedURLs, EvalExpression evalExpr, Map delugeExecutionDetails, JSONObject serviceTeamHeaders, Map<String,Object> builtInLimitations, WebhookLogger webhookLogger )
  {
    detailsMap = productDetailsMap;
    this.whitelistedURLs = whitelistedURLs;
    this.webhookLogger = webhookLogger;
  }



 /**
  * Leaves detailsMap, the whitelist and the logger null; they are passed to invokeUrl unchanged.
  */
 public EvaluateUrlFunction()
 {}


 public Object geturl(String url)
 {
   return geturl(url,null,true);
 }

 public Object geturl(String url, Boolean isSimple)
 {
   return geturl(url,null,isSimple);
 }

 public Object geturl(String url, Map<String,String> headerMap)
 {
   return geturl(url,headerMap,true);
 }

 public Object geturl(String url, Map<String,String> headerMap, Boolean isSimple)
 {
   // The URL is escaped with the escpdQueryChar set before invokeUrl sees it. GET sends no body,
   // so both body slots are null.
   url = URI.escape(url,URI.escpdQueryChar, true);
   return BuiltInUtil.invokeUrl(url,DoHttpRequest.HttpMethod.GET.name(),addDelugeHeaders(headerMap),null,null, isSimple, null , whitelistedURLs , webhookLogger);
 }

 public Object posturl(String url, Map requestValues)
 {
   return posturl(url ,requestValues,null,true);
 }

 public Object posturl(String url, Map requestValues, Boolean isSimple)
 {
   return posturl(url ,requestValues,null,isSimple);
 }

public Object posturl(String url, Map requestValues, Map headerMap)
{
  return posturl(url ,requestValues,headerMap,true);
}
public Object posturl(String url, Map requestValues, Map headerMap, Boolean isSimple)
{
  url = URI.escape(url,URI.escpdQueryChar, true);
  // The Map body goes in the fourth argument and the String body slot stays null. The String
  // overloads below swap these slots.
  return BuiltInUtil.invokeUrl(url,DoHttpRequest.HttpMethod.POST.name(),addDelugeHeaders(headerMap),requestValues,null, isSimple, null , whitelistedURLs , webhookLogger );
}

 public Object posturl(String url, String requestValues)
 {
   return posturl(url ,requestValues,null,true);
 }

 public Object posturl(String url, String requestValues, Boolean isSimple)
 {
   return posturl(url ,requestValues,null,isSimple);
 }

 public Object posturl(String url, String requestValues, Map headerMap)
 {
   return posturl(url ,requestValues,headerMap,true);
 }
 public Object posturl(String url, String requestValues, Map headerMap, Boolean isSimple)
 {
   url = URI.escape(url,URI.escpdQueryChar, true);
   // The String body goes in the fifth slot and the Map slot is null, so each call sends only one
   // kind of body.
   return BuiltInUtil.invokeUrl(url,DoHttpRequest.HttpMethod.POST.name(),addDelugeHeaders(headerMap),null,requestValues, isSimple, null, whitelistedURLs, webhookLogger );
 }

 public Object puturl(String url, Map requestValues)
 {
   return puturl(url ,requestValues,null,true);
 }

 public Object puturl(String url, Map requestValues, Map headerMap)
 {
   return puturl(url, requestValues, headerMap, true);
 }

 public Object puturl(String url, Map requestValues, Boolean isSimple)
 {
   return puturl(url ,requestValues,null,isSimple);
 }

public Object puturl(String url, Map requestValues,Map headerMap, Boolean isSimple)
{
  url = URI.escape(url,URI.escpdQueryChar, true);
  // Uses the same slot layout as the Map posturl and differs only in the method name.
  return BuiltInUtil.invokeUrl(url,DoHttpRequest.HttpMethod.PUT.name(),addDelugeHeaders(headerMap),requestValues,null, isSimple, null , whitelistedURLs, webhookLogger );
}


 public Object puturl(String url, String requestValues)
 {
   return puturl(url ,requestValues,null,true);
 }

 public Object puturl(String url, String requestValues, Map headerMap)
 {
   return puturl(url ,requestValues,headerMap,true);
 }

 public Object puturl(String url, String requestValues, Boolean isSimple )
 {
   return puturl(url ,requestValues,null,isSimple);
 }

 public Object puturl(String url, String requestValues, Map headerMap, Boolean isSimple )
 {

   url = URI.escape(url,URI.escpdQueryChar, true);
   return BuiltInUtil.invokeUrl(url,DoHttpRequest.HttpMethod.PUT.name(),addDelugeHeaders(headerMap),null,requestValues, isSimple, null , whitelistedURLs, webhookLogger );
 }

 public Object deleteurl(String url, Map requestValues)
 {
    return deleteurl(url , requestValues ,null,true);
 }

 public Object deleteurl(String url, Map requestValues, Map headerMap)
 {
  return deleteurl(url , requestValues , headerMap,true);
 }

 public Object deleteurl(String url, Map requestValues, Boolean isSimple)
 {
  return deleteurl(url , requestValues ,null, isSimple );
 }
 public Object deleteurl(String url, Map requestValues, Map headerMap, Boolean isSimple )
 {
    url = URI.escape(url,URI.escpdQueryChar, true);
    // DELETE takes only a Map body; no String-body overload exists for it.
    return BuiltInUtil.invokeUrl(url,DoHttpRequest.HttpMethod.DELETE.name(),addDelugeHeaders(headerMap),requestValues, null ,isSimple , null , whitelistedURLs, webhookLogger );

 }


 public static String encodeurl( String url)
 {
   String returnValue = null;
   try
   {
     // Applies form encoding to the whole string, so spaces become '+' and reserved characters are
     // percent-encoded: "a b&c" becomes "a+b%26c". As a static helper, it uses no instance state.
     returnValue = URLEncoder.encode(url, "UTF-8");
   }
   catch(UnsupportedEncodingException ex)
   {
      String errorMessage = ex.getMessage();
      errorMessage = errorMessage == null ? "Internal Exception" : errorMessage;
      // If fileError returns, returnValue is still null, and that is what the caller receives.
      ErrorConstants.fileError(102,"internalExcep","internalExcep",new String[]{errorMessage},-1);
   }
   return returnValue;
 }

 public Object invokeurl(String url, String type)
 {
   // Unlike the verb methods, the URL is not escaped here and no detailsMap headers are added,
   // because the header argument is null.
   return BuiltInUtil.invokeUrl(url,type,null,null,null, true , null , whitelistedURLs, webhookLogger );
 }

 public Object invokeurl(String url, String type, Boolean isSimple )
 {
   return BuiltInUtil.invokeUrl(url,type,null,null,null, isSimple , null , whitelistedURLs, webhookLogger );
 }

 public Object invokeurl(String url, String type,Map<String,String> headerMap)
 {
  // The comparison is case sensitive, so "get" takes the else branch. For GET and HEAD the map is
  // treated as headers and merged with detailsMap. For any other type it goes in the request-map
  // slot with null headers, so it is sent as request values and detailsMap is not added.
  if(type.equals("GET") || type.equals("HEAD"))
  {
     return BuiltInUtil.invokeUrl(url,type,addDelugeHeaders(headerMap),null,null,true, null,whitelistedURLs, webhookLogger);
  }
  else
  {
    return BuiltInUtil.invokeUrl(url,type,null,headerMap,null,true, null,whitelistedURLs, webhookLogger);
  }
 }

 public Object invokeurl(String url, String type,Map<String,String> headerMap,Boolean isSimple)
 {
  // Splits on type the same way as the three-argument form, with isSimple passed through.
  if(type.equals("GET") || type.equals("HEAD"))
  {
     return BuiltInUtil.invokeUrl(url,type,addDelugeHeaders(headerMap),null,null,isSimple, null,whitelistedURLs, webhookLogger);
  }
  else
    return BuiltInUtil.invokeUrl(url,type,null,headerMap,null,isSimple, null,whitelistedURLs, webhookLogger);
 }

 public Object invokeurl(String url,String type, Map<String,String> requestMap,Map<String,String> headerMap)
 {
  // type is not checked here: requestMap is always the body, and headerMap gets detailsMap merged
  // into it.
  return BuiltInUtil.invokeUrl(url,type,addDelugeHeaders(headerMap),requestMap,null,true, null,whitelistedURLs, webhookLogger);
 }

 public Object invokeurl(String url,String type, String requestValues,Map<String,String> headerMap)
 {
  return BuiltInUtil.invokeUrl(url,type,addDelugeHeaders(headerMap),null,requestValues,true, null, whitelistedURLs,webhookLogger);
 }

 public Object invokeurl(String url,String type, Map<String,String> requestMap,Map<String,String> headerMap,Boolean isSimple)
 {
  return BuiltInUtil.invokeUrl(url,type,addDelugeHeaders(headerMap),requestMap,null,isSimple, null, whitelistedURLs,webhookLogger);
 }


 public Object invokeurl(String url,String type, String requestValues,Map<String,String> headerMap,Boolean isSimple)
 {
  return BuiltInUtil.invokeUrl(url,type,addDelugeHeaders(headerMap),null,requestValues,isSimple,null, whitelistedURLs,webhookLogger);
 }

 public Map<String,String> addDelugeHeaders(Map<String,String> headers)
 {
    // With no caller headers, the detailsMap instance itself is returned, and it may be null.
    if(headers == null)
       return detailsMap;
    else if(detailsMap != null)
       headers.putAll(detailsMap);
    return headers;
 }

}
