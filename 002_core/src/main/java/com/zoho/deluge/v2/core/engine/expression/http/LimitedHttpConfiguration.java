package com.zoho.deluge.v2.core.engine.expression.http;

import com.zoho.dre.sdk.http.config.DefaultHttpConfiguration;

/**
 * HTTP configuration with a fixed socket timeout.
 */
public class LimitedHttpConfiguration extends DefaultHttpConfiguration {
    private final int socketTimeout;

    /**
     * Fixed at construction and returned by getSocketTimeout unchanged, in milliseconds.
     */
    public LimitedHttpConfiguration(int remainingSocketTimeMillis) {
        super();
        this.socketTimeout = remainingSocketTimeMillis;
    }

    public int getSocketTimeout() {
        // Remaining socket time in milliseconds
        return socketTimeout;
    }
}
