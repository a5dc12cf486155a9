// Stand-in for the request SDK's response: status, headers and a text or file body.
package com.zoho.dre.sdk.request;

import java.util.Map;

public class DelugeResponse {
    private final int statusCode;
    private final Map<String, String> headers;
    private final Object body;

    public DelugeResponse(int statusCode, Map<String, String> headers, Object body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * A String for text content, a com.zoho.deluge.sdk.file.DelugeFile for binary content, null when
     * the response has no body.
     */
    public Object getBody() {
        return body;
    }
}
