/*
 * Holds shared string constants for connections: keys naming connection fields, and fixed messages
 * reporting how reading, adding, deleting, updating, publishing, installing and activating turned
 * out. All are public static final String literals, so their values are compiled into the classes
 * that use them, and a change takes effect only once those classes are recompiled.
 */
package com.zoho.deluge.connections;

public class ConnectionConstants
{
  public static final String CONNECTIONS = "connections";
  public static final String CONNECTED_SERVICE_ID = "connectedServiceId";
  public static final String CONNECTION_NAME = "connectionName";
  public static final String SERVICE_NAME = "serviceName";
  public static final String SERVICE_LINK_NAME = "serviceLinkName";
  /**
   * The value is linkName, not connectionLinkName, so it does not follow the camel-case copy of
   * the constant name that most other keys use.
   */
  public static final String CONNECTION_LINK_NAME = "linkName";
  public static final String VERSION_ID = "versionId";
  public static final String GROUP_SCOPE_ID = "groupScopeId";
  public static final String ADMIN_ZU_ID = "adminZuId";
  public static final String SERVICE_NUMBER = "serviceNumber";
  public static final String STATUS = "status";
  public static final String CONNECTED_SERVICE_DETAILS = "connectedServiceDetails";
  public static final String SCOPE = "scope";
  public static final String SCOPE_DISPLAY_STRING  = "scopeDisplayString";
  /**
   * This key and the two URL keys below are in snake case rather than camel case, and this value
   * is singular although the constant name is plural.
   */
  public static final String MANDATORY_PARAMS = "mandatory_param";
  public static final String CONNECTED = "connected";
  public static final String ADMIN = "admin";
  public static final String ADMIN_CONNECTIONS = "adminConnections";
  public static final String USER_CONNECTIONS = "userConnections";
  public static final String DB_NAME = "dbName";
  public static final String AUTHORIZE_URL = "authorize_url";
  public static final String REVOKE_URL = "revoke_url";
  public static final String USER_ACCESS = "userAccess";
  public static final String SHAREDBY = "sharedBy";
  
  /**
   * The constants from here on are response text, not keys.
   */
  public static final String CONNECTION_READ_MESSAGE = "connection read successfully";
  public static final String CONNECTION_NOT_EXISTS = "connection does not exists";
  public static final String CONNECTION_ADDED_MESSAGE = "connection added successfully";
  public static final String CONNECTION_DELETED_MESSAGE = "connection deleted successfully";
  public static final String CONNECTION_UPDATED_MESSAGE = "connection updated successfully";
  /**
   * Names four inputs: connections and sharedBy match the CONNECTIONS and SHAREDBY keys, while
   * appId and appName have no key constant in this class.
   */
  public static final String INSTALL_CONNECTION_INPUT_ERROR_MESSAGE = "One of the mandatory input(s) missing: connections, sharedBy, appId, appName.";
  public static final String PUBLISH_CONNECTION_SUCCESS_MESSAGE = "Connection publishing completed";
  public static final String PUBLISH_CONNECTION_ERROR_MESSAGE = "Error while publishing connections";
  public static final String INSTALL_CONNECTION_SUCCESS_MESSAGE = "Connection installation completed";
  public static final String INSTALL_CONNECTION_ERROR_MESSAGE =  "Error while installing connections";
  public static final String INSTALL_ACTIVATION_SUCCESS_MESSAGE = "App activated successfully";
  public static final String INSTALL_ACTIVATION_ERROR_MESSAGE = "Error in activating App";
}
