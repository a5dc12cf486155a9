/*
 * Asks an external validation service to approve an outgoing URL invocation before it runs. The
 * static method reads an apiValidation block from the invoke-URL configuration. When that block is
 * switched on, it posts the target URL, zuId, HTTP method, headers, parameters and body as a form
 * to the configured endpoint, with a signature query parameter. A reply whose status is true is
 * logged as success, and a reply carrying a message is filed as error 102. Nothing is sent when
 * the configuration is null or validation is not enabled.
 */
package com.zoho.deluge.statements;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.v1.core.ExecutionConfigurations;
import com.zoho.workengine.services.integration.DoHttpRequest;
import com.zoho.workengine.services.integration.DoHttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;

public class InvokeUrlValidation {
    public  static final Logger LOGGER = Logger.getLogger(InvokeUrlValidation.class.getName());

    /**
     * Once validation is enabled, headerMap and requestMap must be non-null, because their
     * toString() text is sent as the headerMap and paramsMap fields. Any exception is logged and
     * rethrown unchanged.
     */
    public static void validateInvokeUrlWithServiceTeam(String urlString, String zuId, String contentType, String requestString, String connectionLinkName, String httpType, Map<String, String> headerMap,
            Map<Object, Object> requestMap, ExecutionConfigurations score) throws Exception {
        if (score != null)
        {
            try
            {
               LOGGER.log(Level.INFO, "[InvokeUrlValidation][validateInvokeUrlWithServiceTeam]");
               // A missing apiValidation key yields an empty object, so the apiValidationNeeded
               // check below fails and the method returns without sending a request.
               JSONObject apivalidation=score.getInvokeUrlConfiguration().has("apiValidation")?score.getInvokeUrlConfiguration().getJSONObject("apiValidation"):new JSONObject();
               if (apivalidation.has("apiValidationNeeded") && apivalidation.getBoolean("apiValidationNeeded"))
               {
                    String serviceTeamUrl=apivalidation.get("url").toString();
                    Map<String, String> apiDetails = new HashMap<String, String>();
                    apiDetails.put("url",urlString);
                    apiDetails.put("zuid",zuId);
                    // Connection name, content type and body are added only when non-null; url,
                    // zuid, type, headerMap and paramsMap are always put.
                    if(connectionLinkName!=null)
                    apiDetails.put("connectionLinkName", connectionLinkName);
                    apiDetails.put("type", httpType);
                    if(contentType!=null)
                    apiDetails.put("content-type", contentType);
                    apiDetails.put("headerMap", headerMap.toString());
                    apiDetails.put("paramsMap", requestMap.toString());
                    if(requestString!=null)
                    apiDetails.put("requestBody",requestString);
                    URIBuilder serviceTeamUrlBuilder=new URIBuilder(serviceTeamUrl);
                    // The value from SecurityUtil.sign() is appended as the iscsignature query
                    // parameter, so it travels in the endpoint URL while the details travel in the
                    // form body.
                    serviceTeamUrlBuilder.addParameter("iscsignature", SecurityUtil.sign());
                    serviceTeamUrl=serviceTeamUrlBuilder.build().toString();
                    // The request details are posted to the validation endpoint as a form body.
                    DoHttpRequest request = new DoHttpRequest(serviceTeamUrl, DoHttpRequest.HttpMethod.POST, null);
                    request.setRequestBody(apiDetails, DoHttpRequest.BodyType.FORMURLENCODED.getContentType());
                    DoHttpResponse response = request.execute();
                      HashMap<String, Object> responsemap =(HashMap<String, Object>) response.getFormattedResponse();
                      // A status of true passes. A false or missing status with a message files
                      // error 102 carrying that message. A reply with neither falls through, and
                      // the method returns normally.
                      if ((responsemap.containsKey("status") && (Boolean)responsemap.get("status")))
                      {
                           LOGGER.log(Level.INFO, "[InvokeUrlValidation][validateInvokeUrlWithServiceTeam][SUCCESS]");
                      } 
                      else if (responsemap.containsKey("message"))
                      {
                           ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{
                               responsemap.get("message").toString()
                           }, -1);
                      }
                    
               }
            }
            catch(ExecutionException ex)
            {
                 LOGGER.log(Level.SEVERE, "[InvokeUrlValidation] [validateInvokeUrlWithServiceTeam] Error while executing Invoke url task ", ex);
                 throw ex;
            }
            catch(Exception ex)
            {
                 LOGGER.log(Level.SEVERE, "[InvokeUrlValidation] [validateInvokeUrlWithServiceTeam] Error while executing Invoke url task ", ex);
                 throw ex;
            }
        }
    }
}
