// Stand-in for the request SDK's body: a content type and the body in the form that type takes.
package com.zoho.dre.sdk.request;

public class DelugeEntity {
    private final String contentType;
    private final Object body;

    /**
     * The body is a String for "text/plain", a Map for "application/x-www-form-urlencoded", a List
     * of parts for "multipartdata" (each a DelugeFile or a Map with paramName and content) and a
     * DelugeFile for "application/octet-stream".
     */
    public DelugeEntity(String contentType, Object body) {
        this.contentType = contentType;
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public Object getBody() {
        return body;
    }
}
