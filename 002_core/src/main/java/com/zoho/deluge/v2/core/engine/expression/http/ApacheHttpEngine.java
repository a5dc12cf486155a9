/*
 * Runs a script HTTP request through Apache HttpClient and turns the reply into a Deluge value.
 * getResponse calls initiateRequest. initiateRequest asks getAuthentication for credentials, then
 * fills an InternalHttpRequestBase with the URL, headers and body in that order. It executes the
 * request on a fresh client and returns the raw response with its body buffered. getResponse then
 * reads the status, makes the body a JSON collection, a file or text according to the
 * Content-Type, merges repeated headers and closes the response. The excludeHeaders and
 * defaultHeaders fields from HttpEngine decide which user headers are dropped and which are filled
 * in.
 */
package com.zoho.deluge.v2.core.engine.expression.http;

import com.zoho.deluge.v2.core.engine.expression.http.authentication.Authentication;
import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.object.DelugeFile;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.CollectionException;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * HTTP Engine implementation using Apache HTTP Client.
 * Handles building, executing, and processing HTTP requests.
 */
@DefaultQualifier(NonNull.class)
public class ApacheHttpEngine extends HttpEngine {

  /**
   * Entity-enclosing request whose verb is whatever string it is given, so one class serves GET,
   * POST, PUT or any other method and can still carry a body.
   */
  private static class InternalHttpRequestBase extends HttpEntityEnclosingRequestBase {
    public final String method;

    public InternalHttpRequestBase(String method) {
      this.method = method;
    }

    @Override
    public String getMethod() {
      return this.method;
    }
  }

  /**
   * Executes the HTTP request and builds the {@link HttpResponse}.
   *
   * @param request The request to be executed.
   * @return The built HTTP response.
   * @throws IOException If an I/O error occurs during execution.
   */
  @Override
  public HttpResponse getResponse(HttpRequest request) throws IOException {
    // initiateRequest has already buffered the entity, so it can be read here even though the
    // client that produced it has been closed.
    CloseableHttpResponse coreResponse = (CloseableHttpResponse) initiateRequest(request);
    try {
      int status = coreResponse.getStatusLine().getStatusCode();
      // Stays null when the response has no entity or no Content-Type header, so the HttpResponse
      // then carries only the status and headers.
      DelugeObject value = null;

      if (coreResponse.getEntity() != null) {
        Header contentTypeHeader = coreResponse.getEntity().getContentType();
        if (contentTypeHeader != null) {
          String contentTypeValue = contentTypeHeader.getValue();
          // JSON is tested first because its MIME type also contains "application". For example,
          // "application/json; charset=UTF-8" becomes a DelugeCollection, and a parse failure
          // surfaces as ERROR_DURING_OPERATION.
          if (contentTypeValue.contains(ContentType.APPLICATION_JSON.getMimeType())) {
            try {
               value = new DelugeCollection(EntityUtils.toString(coreResponse.getEntity()));
            } catch (CollectionException ex) {
               throw new ExpressionException(ExpressionException.Type.ERROR_DURING_OPERATION);
            }
          } else if (contentTypeValue.contains("image") || contentTypeValue.contains("audio") || contentTypeValue.contains("video") || contentTypeValue.contains("application")) {
             // Any other type containing image, audio, video or application, such as
             // "application/pdf", becomes a file; anything else, such as "text/html", falls
             // through to text below.
             String fileName = null;
             Header contentDisposition = coreResponse.getFirstHeader("Content-Disposition");
             if (contentDisposition != null) {
                // For 'attachment; filename="report.pdf"' the trimmed segment
                // 'filename="report.pdf"' loses its 9-character prefix and then its surrounding
                // quotes, giving report.pdf; if several segments match, the last one wins.
                for (String eachContentDisposition : contentDisposition.getValue().split(";")) {
                  eachContentDisposition = eachContentDisposition.trim();
                  if (eachContentDisposition.startsWith("filename=")) {
                    fileName = eachContentDisposition.substring(9);
                    if (fileName.startsWith("\"") && fileName.endsWith("\"")) {
                      fileName = fileName.substring(1, fileName.length() - 1);
                    }
                  }
                }
             }
             // When there is no Content-Disposition header or no filename segment, the file is
             // named "untitled".
             value = new DelugeFile(fileName != null ? fileName : "untitled", EntityUtils.toByteArray(coreResponse.getEntity()));
          } else {
             // Default to text for other content types
             value = new DelugeText(EntityUtils.toString(coreResponse.getEntity()));
          }
        }
      }

      Header[] headerObj = coreResponse.getAllHeaders();
      Map<String, String> headers = new HashMap<>();
      // Repeated header names are joined with ", " into one entry, so two Set-Cookie values a and
      // b become "a, b"; names are matched case-sensitively.
      for (Header h : headerObj) {
        if (headers.containsKey(h.getName())) {
          headers.put(h.getName(), headers.get(h.getName()) + ", " + h.getValue());
        } else {
          headers.put(h.getName(), h.getValue());
        }
      }

      return new HttpResponse(status, value, headers);

    } catch (IOException ex) {
      // I/O failures while reading the body are rethrown as DelugeAdminException, and the finally
      // block still closes the response.
      throw new DelugeAdminException("IO Exception during HTTP Response Processing");
    } finally {
      coreResponse.close();
    }
  }

  /**
   * Starts from the request's own URI and appends the authentication's query parameters, so
   * credentials travel in the query string of the outgoing request only.
   */
  private void addURL(InternalHttpRequestBase coreRequest, HttpRequest request,Authentication auth){
    URIBuilder builder = new URIBuilder(request.getURI());
    if(auth!=null){
      Map<String, String> authQueryParams = auth.getQueryParams();
      for(Map.Entry<String, String> eachAQP : authQueryParams.entrySet()){
        builder.addParameter(eachAQP.getKey(),eachAQP.getValue());
      }
    }
    try {
      coreRequest.setURI(builder.build());
    } catch (URISyntaxException ex) {
     throw new DelugeAdminException("URI Syntax Exception during HTTP Request URL Building");
    }
  }

  /**
   * User headers are dropped when their lower-cased name is in excludeHeaders, as with
   * "User-Agent". Authentication headers are added without that filter. Defaults come last and are
   * added only when no header of that name exists yet, which HttpCore checks case-insensitively,
   * so an authentication header can take the place of a default.
   */
  private void addHeaders(InternalHttpRequestBase coreRequest, HttpRequest request,Authentication auth){
    for (Map.Entry<String, String> eachHeader : request.headers.entrySet()) {
      if(!excludeHeaders.contains(eachHeader.getKey().toLowerCase())){
        coreRequest.addHeader(eachHeader.getKey(),eachHeader.getValue());
      }
    }
    if(auth!=null){
      Map<String, String> authHeaderParams = auth.getHeaderParams();
      for(Map.Entry<String, String> eachAHP : authHeaderParams.entrySet()){
        coreRequest.addHeader(eachAHP.getKey(),eachAHP.getValue());
      }
    }
    for(Map.Entry<String, String> eachDefaultHeader : defaultHeaders.entrySet()){
      if(!coreRequest.containsHeader(eachDefaultHeader.getKey())){
        coreRequest.addHeader(eachDefaultHeader.getKey(),eachDefaultHeader.getValue());
      }
    }
  }

  private void addBody(InternalHttpRequestBase coreRequest,HttpRequest request,Authentication auth){
    if(request.formData!=null || request.raw!=null  || request.binary !=null){
    }
  }

  /**
   * Initiates the HTTP request based on the provided request data.
   *
   * @param request The request to be initiated.
   * @return The HTTP response object.
   */
  @Override
  protected Object initiateRequest(@NonNull HttpRequest request) {
    // Authentication is resolved before anything is built because both the URL and the headers
    // take parameters from it.
    Authentication auth = getAuthentication(request);
    InternalHttpRequestBase coreRequest = new InternalHttpRequestBase(request.method);
    
    addURL(coreRequest, request, auth);
    addHeaders(coreRequest, request, auth);
    addBody(coreRequest, request, auth);
    
    // A new default client is created for each call and closed when the block ends.
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      CloseableHttpResponse coreResponse = client.execute(coreRequest);
      if (coreResponse.getEntity() != null) {
        // Copies the body into memory so it stays readable after the try-with-resources closes the
        // client.
        coreResponse.setEntity(new BufferedHttpEntity(coreResponse.getEntity()));
      }
      return coreResponse;
    } catch (IOException ex) {
      throw new DelugeAdminException("IO Exception during HTTP Request Execution");
    }
  }

  /**
   * Throws DelugeAdminException instead of returning an Authentication.
   */
  @Override
  protected Authentication getAuthentication(HttpRequest request) {
    throw new DelugeAdminException("Authentication Does not Exist"); 
    
  }
}
