// Stand-in for the connection service's interface: named, authorised connections for invokeurl and ftp.
package com.zoho.dre.sdk.delugev2.connection;

import com.zoho.dre.sdk.http.exception.DelugeHttpException;
import com.zoho.dre.sdk.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.dre.sdk.request.DelugeRequest;

import org.json.JSONObject;

public interface ConnectionInterface {
    /**
     * Builds the request with the named connection's authorisation added.
     */
    DelugeRequest getAuthorizedRequest(DelugeHttpRequestBuilder requestBuilder, String connectionLinkName) throws DelugeHttpException;

    /**
     * Returns the connection's id; throws when no connection has this name.
     */
    Long validateConnectionLinkName(String connectionLinkName);

    /**
     * Returns the connection's login for the connector type ("FTP" or "SFTP") as
     * {"connectionDetails":{"connectionAuth":{"userName":..,"password":..}}}.
     */
    JSONObject getAuthDetails(String connectionLinkName, String connectorType);
}
