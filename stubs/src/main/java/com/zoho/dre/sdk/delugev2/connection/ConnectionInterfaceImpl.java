// Stand-in for the remote connection service: no connections are stored here, so every named connection is refused.
package com.zoho.dre.sdk.delugev2.connection;

import com.zoho.dre.sdk.authorization.DREAuthorizationDetails;
import com.zoho.dre.sdk.authorization.config.DREAuthorizationConfig;
import com.zoho.dre.sdk.http.exception.DelugeHttpException;
import com.zoho.dre.sdk.http.request.builder.DelugeHttpRequestBuilder;
import com.zoho.dre.sdk.request.DelugeRequest;

import org.json.JSONObject;

/**
 * Every method refuses any link name: getAuthorizedRequest throws the checked DelugeHttpException,
 * the others an unchecked IllegalArgumentException; both messages include the details and config.
 */
public class ConnectionInterfaceImpl implements ConnectionInterface {
    private final DREAuthorizationDetails details;
    private final DREAuthorizationConfig config;

    public ConnectionInterfaceImpl(DREAuthorizationDetails details, DREAuthorizationConfig config) {
        this.details = details;
        this.config = config;
    }

    @Override
    public DelugeRequest getAuthorizedRequest(DelugeHttpRequestBuilder requestBuilder, String connectionLinkName) throws DelugeHttpException {
        throw new DelugeHttpException(noSuchConnection(connectionLinkName).getMessage());
    }

    @Override
    public Long validateConnectionLinkName(String connectionLinkName) {
        throw noSuchConnection(connectionLinkName);
    }

    @Override
    public JSONObject getAuthDetails(String connectionLinkName, String connectorType) {
        throw noSuchConnection(connectionLinkName);
    }

    private IllegalArgumentException noSuchConnection(String connectionLinkName) {
        return new IllegalArgumentException("No connection named '" + connectionLinkName + "' (" + details + "; " + config + ")");
    }
}
