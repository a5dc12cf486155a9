/*
 * Declares what the engine needs from a connections backend. It resolves connections, connection
 * link names and connector link names from names or ids, and builds authentication data for an
 * outgoing request. It also validates a link name at parse time against the symbol table and
 * client interface, and checks or creates connection state. FunctionEngine hands out an instance
 * through getConnectionInterface, and the composite FunctionEngineFactory returns null there.
 */
package com.zoho.deluge.v1.core.engine.connection;

import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.connections.IConnections;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import java.util.Map;

public interface ConnectionInterface {

	public IConnections getConnection(String connectionLinkName) throws Exception;

	public IConnections getConnection(Long connectionId) throws Exception;

	/**
	 * Takes both the stored connection details and the whole outgoing request (url, headers, body,
	 * HTTP method) plus the statement type. An implementation can therefore shape the
	 * authentication for each request, returning it as a string-keyed map.
	 */
	public Map<String, Object> getAuthenticationMap(String connectionLinkName, Map<Object, Object> connectionDetails,
			String scope, String anonymNousScopeInSmallCaps, Boolean isZohoConnector, Boolean isTeamInterface, String url,
			Map<String, String> headerDetails, Object body, String method, ConnectorStatementType type)
					throws Exception;

	/**
	 * Receives the parse-time symbol table and variable type, so a link name can be checked before
	 * any request runs. Failures surface as thrown exceptions, not as a return value.
	 */
	public void validateConnectionLinkName(String connectionLinkName, ClientInterface delugeClientInterface,
			SymbolTable symbolTable, VariableDataType type, ConnectorStatementType connectorType) throws Exception;

	public Boolean getUserDefined(String connectionLinkName) throws Exception;

	public Long getConnectionServiceId(SymbolTable symbolTable, String connectionLinkName)
			throws Exception;

	public String getConnectionLinkName(String connectionId) throws Exception;

	public String getConnectorLinkName(String connectorId) throws Exception;

	public String getMultiDCUrl(String connectionLinkName, String url) throws Exception;

	public Boolean isValidDomainUrl(String connectionLinkName, String url) throws Exception;

	public boolean isConnected(String connectionLinkName) throws Exception;

	public void generateAuthentication(String connectionLinkName, String zuid) throws Exception;

	public boolean isZohoConnection(String connectionLinkName) throws Exception;

	public boolean isFlowConnection(String connectionLinkName) throws Exception;
	
	public Map<String, String> getInternalAuthenticationMap(String zuid, String connectionLinkName) throws Exception;
	
	/**
	 * Adds an extra flag to the two-argument form above. Both overloads are declared separately,
	 * so an implementation must provide each of them.
	 */
	public Map<String, String> getInternalAuthenticationMap(String zuid, String connectionLinkName, boolean isCodeExecution) throws Exception;
	
	public Long getSystemConnectionId(String connectorLinkName);
	
	/**
	 * Unlike most methods here, this one and getServiceId declare only the parser's
	 * PopulateException rather than Exception.
	 */
	public void validateSystemConnection(String connectorLinkName, ClientInterface delugeClientInterface,
			SymbolTable symbolTable) throws PopulateException;
	
	public Integer getServiceId() throws PopulateException;

	public void createInternalConnection(String connectionLinkName) throws Exception;
}
