/*
 * Gives read access to one connection's details as strings, flags and numbers, with setters only
 * for the service link name, the user-defined flag, the scopes and the connection link name, so
 * only those four values can be changed through this type.
 */
package com.zoho.deluge.connections;

import java.util.List;

public interface ConnectionBeanInterface
{
  String getZuId();
  String getUserTicket();
  String getConnectionName();
  /**
   * Link names come in two forms, a list here and a single value from getConnectionLinkName.
   */
  List<String> getConnectionLinkNames();
  String getConnectionLinkName();
  String getServiceName();
  String getServiceLinkName();
  void setServiceLinkName(String serviceLinkName);
  String getSharedBy();
  String getLogo();
  String getAuthType() ;
  String getParamType();
  String getScopes();    
  String getRequestParam();
  String getDisplayParams();
  String getConnectedServiceDetails();
  Boolean getIsUserDefined();
  void setIsUserDefined(Boolean isUserDefined);
  String getScopeName();
  String getScopeValue();
  Long getScopeId() ;
  Integer getZohoServiceNumber() ;
  String getZohoServiceName() ;
  Boolean getUserAccess();
  String getDescription();
  void setScopes(String scopes);
  Boolean getIsInternal();
  String getAppId();
  String getAppName();
  Boolean getIsUserBasedConnection();
  Boolean getIsHidden();
  String getFunctionId();
  String getUrl();
  Integer getServiceOrder();
  void setConnectionLinkName(String connectionLinkName);
  String getLinkName();
  String getOldLinkName();
  String getNewLinkName();
}
