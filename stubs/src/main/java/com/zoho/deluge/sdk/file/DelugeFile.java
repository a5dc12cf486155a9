// Stand-in for the request SDK's file: a named byte content sent or received over HTTP.
package com.zoho.deluge.sdk.file;

/**
 * Returns the stored content array itself, uncopied; the multipart field name starts null.
 */
public class DelugeFile {
    private final String name;
    private final byte[] content;
    private final String contentType;
    private String multiPartFieldName;

    public DelugeFile(String name, byte[] content, String contentType) {
        this.name = name;
        this.content = content;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public byte[] getContentByteArray() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMultiPartFieldName() {
        return multiPartFieldName;
    }

    public void setMultiPartFieldName(String multiPartFieldName) {
        this.multiPartFieldName = multiPartFieldName;
    }
}
