/*
 * Holds one FTP or SFTP destination in final fields fixed at construction, plus a proxy that may
 * be attached afterwards. hasProxy only reports whether that proxy is non-null.
 */
package com.zoho.deluge.v2.core.statement.ftp;

import com.zoho.deluge.v2.core.config.ProxyConfig;

/**
 * Where an FTP or SFTP action goes: server, port, login, remote path, the file to upload and an
 * optional proxy.
 */
public class FtpMetadata {
    private final String server;
    private final int port;
    private final String username;
    private final String password;
    private final String path;
    /**
     * files is kept as a plain Object, so its type is not checked here and callers must cast it to
     * whatever they passed in.
     */
    private final Object files;
    private ProxyConfig proxyConfig;

    public FtpMetadata(String server, int port, String username, String password, String path, Object files) {
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.path = path;
        this.files = files;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public Object getFiles() {
        return files;
    }

    public boolean hasProxy() {
        return proxyConfig != null;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Passing null removes the proxy again, after which hasProxy returns false.
     */
    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }
}
