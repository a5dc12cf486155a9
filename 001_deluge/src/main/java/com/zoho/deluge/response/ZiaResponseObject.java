/*
 * Parses a JSON reply into a result string, an error and usage data, then replaces the wrapped
 * value with that result string. Both constructors hand the reply to the parent with status 0 and
 * then call setResponse. setResponse takes the success path when the JSON has a data key, or else
 * the failure path when it has an error key. Parse and type errors are logged and swallowed rather
 * than thrown, so callers learn the outcome from status and error.
 */
package com.zoho.deluge.response;

import com.zoho.workengine.http.response.DelugeHttpResponse;
import com.zoho.workengine.services.integration.Conversion;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZiaResponseObject extends ResponseObject{
   
    public String vendor = null;
    public String data = null;
    public Object error = null;
    /**
     * This Boolean hides the parent's int status; it becomes true only once a success reply yields
     * a result.
     */
    public Boolean status = false;
    public Object usage = null;
    public static final Logger LOGGER = Logger.getLogger(ZiaResponseObject.class.getName());
    
    public ZiaResponseObject(DelugeHttpResponse  colobj, String vendor) {
        // The formatted response, not the DelugeHttpResponse itself, becomes the wrapped value
        // that setResponse parses.
        super(colobj.getFormattedResponse(), 0);
        this.vendor = vendor;
        setResponse();
    }    
    
    public ZiaResponseObject(Object colobj, String vendor) {
        super(colobj, 0);
        this.vendor = vendor;
        setResponse();
    }

    public String vendor() {
        return vendor;
    }

    public void setResponse() {
        try {
            if (collObj == null ) 
               return;
            try{
                // The string form of collObj must be JSON object text; otherwise the JSONObject
                // constructor throws and the outer catch logs it.
                JSONObject json = new JSONObject(collObj.toString());
                if(json.has("data"))
                    validateAndSetSuccessResponse(json);
                else if(json.has("error"))
                    validateAndSetFailureResponse(json);
                else
                {
                    error = "Unexpected response format";
                    LOGGER.log(Level.SEVERE, "Zia Task : Unexpected response format :: {0} ::", new String[]{json.toString()});
                }
                // On the failure and unexpected-format paths data is still null, so collObj
                // becomes null and the getClass call ends in the outer catch, leaving className as
                // the parent set it.
                collObj = data;
                className = data.getClass();
            }catch(ClassCastException e){
                LOGGER.log(Level.SEVERE, "Zia Task : Unexpected response type :: {0} :: ", new String[]{collObj.toString()});   
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Zia Task : Error while parsing response :: {0} :: ", new String[]{e.getMessage()});
        }
    }

    public String data() {
        return data;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setClassName(Class className) {
        this.className = className;
    }

    public Object error() {
        return error;
    }

    public Object usage() {
        return usage;
    }

    public void validateAndSetSuccessResponse(JSONObject json)
    {
        try 
        {
            // Takes the first entry of data.results as text; for example
            // {"data":{"results":["hi"]}} gives data "hi". A missing key or an empty array throws,
            // is logged, and leaves status false.
            data = json.getJSONObject("data").getJSONArray("results").get(0).toString();
            status = true;
            // When usage is absent, getJSONObject throws; the exception is logged after data and
            // status are already set, so usage stays null.
            if(json.getJSONObject("data").getJSONObject("usage")!=null)
            {
                // usage holds the ai_stats value as a string, or null when that key is missing.
                usage = json.getJSONObject("data").getJSONObject("usage").optString("ai_stats", null);
            }
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Zia Task : Error while parsing success response :: {0} :: ", new String[]{e.getMessage()});
        }
    }

    public void validateAndSetFailureResponse(JSONObject json)
    {
        try 
        {
            // A string error is stored as it is, and an object error is narrowed below; any other
            // type leaves error null.
            if(json.get("error") instanceof String )
                this.error = json.get("error");
            else if(json.get("error") instanceof JSONObject )
            {
                JSONObject error = (JSONObject)json.get("error");
                // A 400 code with an error_code branches on that code: 20021 stores api_error
                // converted to a map, and any other code stores the message. A 400 without
                // error_code falls through to the api_error check, and with no api_error the error
                // stays null. The Integer casts throw, and are logged, when code or error_code is
                // not an integer.
                if ((Integer) error.get("code") == 400 && error.has("error_code")) 
                {
                    switch ((Integer) error.get("error_code")) 
                    {
                        case 20021:
                            this.error = Conversion.jsonToMap((JSONObject)error.get("api_error"));
                            break;
                        default:
                            this.error = error.get("message");
                            break;
                    }
                } 
                else if(error.has("api_error"))
                    this.error = Conversion.jsonToMap((JSONObject)error.get("api_error"));
            }
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Zia Task : Error while parsing failure response :: {0} :: ", new String[]{e.getMessage()});
        }
    }
    
}
