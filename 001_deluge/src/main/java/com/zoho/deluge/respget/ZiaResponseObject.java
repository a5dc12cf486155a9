/*
 * Turns a Zia HTTP reply into fields by parsing the formatted response text as JSON and filling
 * data, status and usage, or error, depending on whether a "data" or an "error" key is present.
 * Once parsing succeeds, the inherited response value is replaced by data, so toString and
 * getValueAsString return the first result text, or null. Parse failures are logged, not thrown.
 */
package com.zoho.deluge.respget;

import com.zoho.workengine.http.response.DelugeHttpResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 * ZiaResponseObject class to parse and represent Zia API responses as Deluge objects.
 * 
 */
public class ZiaResponseObject extends ResponseObject {

    public String vendor = null;
    public String data = null;
    public Object error = null;
    /**
     * This Boolean hides the inherited int status: getStatus returns it, while status() still
     * returns the 0 passed to the superclass.
     */
    public Boolean status = false;
    public Object usage = null;
    public static final Logger LOGGER = Logger.getLogger(ZiaResponseObject.class.getName());

    public ZiaResponseObject(DelugeHttpResponse colobj, String vendor) {
        super(colobj.getFormattedResponse(), 0);
        this.vendor = vendor;
        setResponse();
    }

    public String vendor(){
        return this.vendor;
    }

    public void setResponse() {
        try{
            if (collObj != null) {
                try{
                    JSONObject json = new JSONObject(collObj.toString());
                    if(json.has("data")){// SUCCESS RESPONSE
                        validateAndSetSuccessResponse(json);
                    }else if(json.has("error")) {// ERROR RESPONSE
                        validateAndSetFailureResponse(json);
                    } else{
                        this.error = "Unexpected response format";
                        LOGGER.log(Level.SEVERE, "Zia Task : Unexpected response format :: {0} ::", new String[]{json.toString()});
                    }
                    // Runs after every branch, including when neither key matched, so collObj
                    // becomes null unless a result was read; a JSON parse error skips this and
                    // keeps the raw text.
                    this.collObj = this.data;
                }catch (ClassCastException cce) {
                    LOGGER.log(Level.SEVERE, "Zia Task : Unexpected response type :: {0} :: ", new String[]{collObj.toString()});
                }
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Zia Task : Error while parsing response :: {0} :: ", new String[]{e.getMessage()});
        }
    }

    public String data(){
        return this.data;
    }

    public Boolean getStatus(){
        return this.status;
    }

    public void setError(String error){
        this.error = error;
    }

    public Object error(){
        return this.error;
    }
    
    public Object usage(){
        return this.usage;
    }

    public void validateAndSetSuccessResponse(JSONObject json){
        try{
            // Only the first entry of data.results is kept, as its string form; a missing key or
            // an empty array throws and is logged, and status stays false.
            this.data = json.getJSONObject("data").getJSONArray("results").get(0).toString();
            this.status = true;
            // When "usage" is absent, getJSONObject throws and the catch logs it; data and status
            // set above are kept, and usage stays null.
            if(json.getJSONObject("data").getJSONObject("usage") != null){
                this.usage = json.getJSONObject("data").getJSONObject("usage").optString("ai_stats", null);
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Zia Task : Error while parsing success response :: {0} :: ", new String[]{e.getMessage()});
        }
    }

    public void validateAndSetFailureResponse(JSONObject json){
        try{
            // A code of 400 with an error_code selects by that code: 20021 converts api_error to a
            // map, and any other code keeps the message.
            if((int)(json.getJSONObject("error")).get("code") == 400 && json.getJSONObject("error").has("error_code")){
                switch ((int)(json.getJSONObject("error")).get("error_code")) {
                    case 20021:
                        this.error = com.zoho.workengine.services.integration.Conversion.jsonToMap((JSONObject) json.getJSONObject("error").get("api_error"));
                        break;
                    default:
                        this.error =  json.getJSONObject("error").get("message");
                        break;
                }
            }else if(json.getJSONObject("error").has("api_error")){
                this.error =  com.zoho.workengine.services.integration.Conversion.jsonToMap((JSONObject) json.getJSONObject("error").get("api_error"));
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Zia Task : Error while parsing failure response :: {0} :: ", new String[]{e.getMessage()});
        }
    }
  
}
