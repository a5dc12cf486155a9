/*
 * Carries the result of an invoked action: the response value, its headers, a success flag, a
 * numeric status code and the raw response text, each read back through a getter.
 */
package com.zoho.deluge.response;

public class InvokeActionResponseObject extends ResponseObject {
  public Object resp;
  public Object headers;
  public boolean status;
  public int statusCode;
  public  Class className;
  public String rawResponse;
  
  public InvokeActionResponseObject(Object resp, int statusCode ,Object headers,boolean status, String rawResponse) {
    // The parent's int status is set to 0; the real code lives in statusCode, and this class's
    // boolean status hides the parent's field.
    super(resp,0);
    // When resp is null, both resp and className stay null here.
    if(resp!=null){
      className = resp.getClass();
      this.resp = resp;
    }
    this.status = status;
    this.headers = headers;
    this.statusCode = statusCode;
    this.rawResponse = rawResponse;
  }
  public Object getResp() {
    return resp;
  }
  public int getStatusCode() {
    return statusCode;
  }
  public Object getHeaders() {
    return headers;
  }
  public boolean getStatus() {
    return status;
  }
  public String getRawResponse() {
    return rawResponse;
  }

}
