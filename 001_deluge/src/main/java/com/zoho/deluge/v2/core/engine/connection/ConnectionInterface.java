/*
 * Declares how connections are resolved, by link name or by numeric id. It also builds an
 * authentication map for an app and validates a link name; every method may throw.
 */
package com.zoho.deluge.v2.core.engine.connection;

import com.zoho.deluge.connections.IConnections;

import java.util.Map;

public interface ConnectionInterface {
	public IConnections getConnection(String connectionLinkName) throws Exception;
	public IConnections getConnection(Long connectionId) throws Exception;
	public Map<String, Object> getAuthenticationMap(String appName,Map<Object, Object> propMap, String connLinkName, String authType) throws Exception;
	public void validateConnectionLinkName(String connLinkName) throws Exception;
}
