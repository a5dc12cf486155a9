// Stand-in for the host application's HTTP file: a named file with its content.
package com.zoho.creator.deluge.httpclient.file;

public class File {

    private final String name;
    private final byte[] content;

    public File(String name, byte[] content) {
        this.name = name;
        this.content = content == null ? new byte[0] : content.clone();
    }

    public byte[] getContentByteArray() {
        return content.clone();
    }
}
