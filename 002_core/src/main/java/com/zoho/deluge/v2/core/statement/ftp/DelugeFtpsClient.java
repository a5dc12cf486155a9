package com.zoho.deluge.v2.core.statement.ftp;

import javax.net.ssl.SSLContext;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTPSClient that keeps the SSLContext it was created with and exposes it through getContext().
 */
public class DelugeFtpsClient extends FTPSClient {
    private SSLContext context;

    DelugeFtpsClient(SSLContext context) {
        super(context);
        this.context = context;
    }

    protected SSLContext getContext() {
        return context;
    }
}
