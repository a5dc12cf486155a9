// Stand-in for the request SDK's settings: the timeout each request gets.
package com.zoho.dre.sdk.http.config;

public class DefaultHttpConfiguration {
    private static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 30000;

    public DefaultHttpConfiguration() {
    }

    /**
     * Used both as the connect timeout and as the read timeout of a request, in milliseconds.
     */
    public int getSocketTimeout() {
        return DEFAULT_SOCKET_TIMEOUT_MILLIS;
    }
}
