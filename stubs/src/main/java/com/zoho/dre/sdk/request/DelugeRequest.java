// Stand-in for the request SDK's request: one ready request that is sent when executed.
package com.zoho.dre.sdk.request;

import com.zoho.dre.sdk.http.exception.DelugeHttpException;

public interface DelugeRequest {
    DelugeResponse execute() throws DelugeHttpException;

    /**
     * Time the last execute spent on the network, in nanoseconds.
     */
    long getExecutionTimeNanos();
}
