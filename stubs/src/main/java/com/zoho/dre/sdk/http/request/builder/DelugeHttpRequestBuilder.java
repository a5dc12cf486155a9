// Stand-in for the request SDK's builder: collects url, method, headers, parameters and body for a request sent through Apache httpclient.
package com.zoho.dre.sdk.http.request.builder;

import com.zoho.dre.sdk.http.config.DefaultHttpConfiguration;
import com.zoho.dre.sdk.http.request.DelugeHttpRequest;
import com.zoho.dre.sdk.request.DelugeEntity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DelugeHttpRequestBuilder {
    private final DefaultHttpConfiguration configuration;
    private String url;
    private String type = DelugeHttpRequest.HttpMethod.GET.name();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private DelugeEntity body;
    private String responseType = "DEFAULT";

    public DelugeHttpRequestBuilder(DefaultHttpConfiguration configuration) {
        this.configuration = configuration;
    }

    public DelugeHttpRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The HTTP method's name, such as GET or POST.
     */
    public DelugeHttpRequestBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public DelugeHttpRequestBuilder addHeaders(Map<?, ?> headers) {
        headers.forEach((k, v) -> this.headers.put(String.valueOf(k), String.valueOf(v)));
        return this;
    }

    /**
     * Parameters go in the query string, or form-encoded in the body of a POST or PUT that has no
     * other body.
     */
    public DelugeHttpRequestBuilder addParameters(Map<?, ?> parameters) {
        parameters.forEach((k, v) -> this.parameters.put(String.valueOf(k), String.valueOf(v)));
        return this;
    }

    public DelugeHttpRequestBuilder addBody(DelugeEntity body) {
        this.body = body;
        return this;
    }

    /**
     * "DEFAULT": a text-like response body is read as a String, any other as a DelugeFile.
     */
    public DelugeHttpRequestBuilder setResponseType(String responseType) {
        this.responseType = responseType;
        return this;
    }

    public DelugeHttpRequest build() {
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("The request has no URL");
        }
        return new DelugeHttpRequest(url, type, headers, parameters, body, responseType, configuration.getSocketTimeout());
    }
}
