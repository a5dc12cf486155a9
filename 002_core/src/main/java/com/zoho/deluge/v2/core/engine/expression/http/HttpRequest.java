package com.zoho.deluge.v2.core.engine.expression.http;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.object.DelugeFile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Fields are nullable unless marked; uriBuilder, method and headers are always set. addFormData
 * refuses once raw or binary is set, but the other two setBody overloads do not check what is
 * already present.
 */
@DefaultQualifier(Nullable.class)
public class HttpRequest {

  @NonNull URIBuilder uriBuilder;
  @NonNull String method;
  String charSet;

  @NonNull Map<String, String> headers = new HashMap<>();
  Map<String, Object> formData;   // to support all basic types
  String raw;
  DelugeFile binary;
  String authenticationName; 

  private Set<String> excludeHeaders;

  /**
   * Default constructor.
   *
   */
  public HttpRequest() {
    // Builds an empty URI and defaults the method to GET.
    uriBuilder = new URIBuilder();
    method = "GET";
  }

  /**
   * Constructor with URL initialization.
   *
   * @param url The target URL.
   */
  public HttpRequest(String url) {
    // A malformed URL is reported as DelugeAdminException carrying the parser's message.
    try {
      uriBuilder = new URIBuilder(url);
      method = "GET";
    } catch (URISyntaxException ex) {
      throw new DelugeAdminException("Invalid URI syntax: " + ex.getMessage());
    }
  }

  /**
   * Constructor with URL and method initialization.
   *
   * @param url The target URL.
   * @param method The HTTP method.
   */
  public HttpRequest(String url,@NonNull String method) {
    // this(url) sets GET first, which is then replaced by the given method.
    this(url);
    this.method = method;
  }

  /**
   * Retrieves the built URI.
   *
   * @return The URI for the request.
   */
  public URI getURI() {
    try {
      return uriBuilder.build();
    } catch (URISyntaxException ex) {
      throw new DelugeAdminException("Invalid URI syntax: " + ex.getMessage());
    }
  }

  /**
   * Adds a HTTP header.
   *
   * @param key The header key.
   * @param value The header value.
   */
  public void addHeaders(String key, String value) {
    // Nothing is filtered until setExcludeHeaders is called. Keys are case-sensitive, so "Accept"
    // and "accept" are separate entries. A repeated key merges, e.g. "a" then "b" gives "a, b".
    if(excludeHeaders==null || !(excludeHeaders.contains(key.toLowerCase()))){
      if(headers.containsKey(key)){
        value = headers.get(key)+", "+value;
        headers.put(key, value);
      } else {
        headers.put(key, value);
      }
    }
  }

  /**
   * Sets the request body using form data.
   * @param formData Form data to be added.
   */
  public void setBody(Map<String,Object> formData){
    // Adds to any existing form data rather than replacing it; an existing key is overwritten.
    for(Map.Entry<String, Object> eachData : formData.entrySet()){
      addFormData(eachData.getKey(),eachData.getValue());
    }
  }

  /**
   * Adds form data (key-value pair).
   *
   * @param key The form field name.
   * @param value The form field value (can be various types).
   */
  public void addFormData(String key,Object value){
    if(raw == null && binary ==null){
      if(formData==null){
        formData = new HashMap<>();
      }
      formData.put(key, value);
    } else {
      throw new DelugeAdminException("Cannot add form data when raw or binary body is already set.");
    }
  }

  /**
   * Sets the request body using raw text.
   * @param raw Raw text for the body.
   */
  public void setBody(String raw){
    this.raw = raw;
  }

  /**
   * Sets the request body using binary data (a file).
   * @param binary File object for binary upload.
   */
  public void setBody(@NonNull DelugeFile binary){
    // Content-type is added only when no "content-type" key exists in exactly that lowercase
    // spelling. An extension missing from HttpUtil's table yields a null value.
    this.binary = binary;
    String contentType = HttpUtil.getContentTypeForExtension(this.binary.getExtension());
    if(!headers.containsKey("content-type")){
      headers.put("content-type", contentType);
    }
  }

  /**
   * Sets the authentication name for this request.
   * 
   * @param authenticationName The authentication name to be used.
   */
  public void setAuthenticationName(String authenticationName) {
    this.authenticationName = authenticationName;
  }

  /**
   * Gets the authentication name for this request.
   * 
   * @return The authentication name, or null if not set.
   */
  public String getAuthenticationName() {
    return this.authenticationName;
  }

  /**
   * Sets the set of headers to be excluded from user input.
   * 
   * @param excludeHeaders The set of header names to exclude.
   */
  public void setExcludeHeaders(Set<String> excludeHeaders) {
    this.excludeHeaders = excludeHeaders;
  }
  

}
