package com.zoho.deluge.v2.core.config;

/**
 * A proxy that the host application names for FTP, SFTP or outgoing HTTP traffic.
 */
public class ProxyConfig {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /**
     * The user name and password may be null when the proxy needs no login.
     */
    public ProxyConfig(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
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
}
