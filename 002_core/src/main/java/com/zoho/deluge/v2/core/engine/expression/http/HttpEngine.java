package com.zoho.deluge.v2.core.engine.expression.http;

import com.zoho.deluge.v2.core.engine.expression.http.authentication.Authentication;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Abstract base class for HTTP engine implementations.
 * Provides a framework for building and executing HTTP requests.
 */
@DefaultQualifier(NonNull.class)
public abstract class HttpEngine {

  // Headers to exclude from user input
  protected Set<String> excludeHeaders = new HashSet<>();

  // Default headers to be added if not present
  protected Map<String, String> defaultHeaders = new HashMap<>();

  /**
   * Entries in excludeHeaders must be lowercase because lookups lowercase the key first.
   * User-agent is blocked from user input so the default value below is always the one sent,
   * unless authentication supplies its own.
   */
  protected HttpEngine() {
    excludeHeaders.add("user-agent");
    defaultHeaders.put("user-agent", "Deluge");
  }

  /**
   * Creates a new {@link HttpRequest} object.
   *
   * @param url The target URL.
   * @param method The HTTP method (GET, POST, etc.).
   * @return A new {@link HttpRequest} object.
   */
  public HttpRequest getRequest(String url, String method) {
    // The request holds this engine's own exclude set, not a copy, so later changes to
    // excludeHeaders also apply to requests already created.
    HttpRequest request = new HttpRequest(url, method);
    request.setExcludeHeaders(excludeHeaders);
    return request;
  }

  /**
   * Executes the given {@link HttpRequest} without processing the response.
   *
   * @param request The prepared request to execute.
   */
  public void trigger(HttpRequest request) {
    // The response object is discarded here.
    initiateRequest(request);
  }

  /**
   * Executes the given {@link HttpRequest}.
   *
   * @param request The prepared request to execute.
   * @return The resulting {@link HttpResponse}.
   * @throws IOException If an I/O error occurs during execution.
   */
  public abstract HttpResponse getResponse(HttpRequest request) throws IOException;
  
  /**
   * Initiates the HTTP request based on the provided request data.
   *
   * @param request The request to be initiated.
   * @return The HTTP response object.
   */
  protected abstract Object initiateRequest(HttpRequest request);

  /**
   * Processes the authentication details for the request.
   *
   * @param request The request containing authentication details.
   * @return The {@link Authentication} object.
   */
  protected abstract Authentication getAuthentication(HttpRequest request);

  /**
   * Main method for testing the HttpEngine.
   * 
   * @param args Command line arguments.
   * @throws IOException If an I/O error occurs.
   */
  public static void main(String[] args) throws IOException {

    String url = "https://www.zohoapis.com/books/v3/organizations";
    String method = "GET";

    HttpEngine e = new ApacheHttpEngine();
    HttpRequest r = e.getRequest(url, method);
    System.out.println(r);
    HttpResponse resp = e.getResponse(r);
    System.out.println(resp);

  }
}
