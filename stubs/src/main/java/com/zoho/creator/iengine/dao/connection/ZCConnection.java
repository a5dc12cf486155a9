// Stand-in for the host's stored connection: no connection store exists here, so no connection is found.
package com.zoho.creator.iengine.dao.connection;

import com.zoho.creator.iengine.constants.Connections;
import com.zoho.creator.iengine.dto.connection.AuthInfo;

public class ZCConnection {

	private final String connectionLinkName;

	protected ZCConnection(String connectionLinkName) {
		this.connectionLinkName = connectionLinkName;
	}

	/** Null: the connection is not stored here. */
	public static ZCConnection getInstance(String connectionLinkName, Long appId) {
		return null;
	}

	/** Null: the connection is not stored here. */
	public static ZCConnection getInstance(Long connectionId, Long appId) {
		return null;
	}

	/** Null: no system connection is stored here. */
	public static ZCConnection getInstance(Connections.SystemService service) {
		return null;
	}

	public String getConnectionLinkName() {
		return connectionLinkName;
	}

	/** The request's own parameters and headers; this connection adds no credentials. */
	public AuthInfo getAuthInfo(AuthInfo authInfo) {
		return authInfo;
	}
}
