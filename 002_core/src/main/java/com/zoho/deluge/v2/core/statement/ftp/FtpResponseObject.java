package com.zoho.deluge.v2.core.statement.ftp;

/**
 * The outcome of one FTP or SFTP action: the server's status code and the downloaded DelugeFile or
 * a reply text.
 */
public class FtpResponseObject {
    private final int status;
    private final Object response;

    public FtpResponseObject(int status, Object response) {
        this.status = status;
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
