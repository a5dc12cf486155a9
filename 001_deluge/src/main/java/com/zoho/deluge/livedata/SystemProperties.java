/*
 * Declares what callers can query about the current execution through accessors, for the
 * administrator, the logged-in user, IPs, the application, the action kind, the service, the
 * language and the data center. It also declares task-limit bookkeeping and system-variable
 * lookup.
 */
package com.zoho.deluge.livedata;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.limitation.UserExecutionDetails;

import java.util.HashMap;

public interface SystemProperties {

  public String getAdminMailID();

  public Long getScopeID();
  
  public Long getAdminZuID();

  public String getAdminName();

  public String getLoginMailID();

  public Long getLoginZUID();

  public String getLoginName();

  public String getRemoteUserIP();
  
  public String getRemoteServiceIP();

  public String getIPAddress();

  public String getAppURI();

  public int getActionType();

  public String getAppId();
  
  public String getAppName();
  
  public boolean isLoggerEnabled();
  
  public boolean isClientBasedAction();
  
  public boolean isTemplateBasedAction();

  public boolean isValidationBasedAction();
  
  public boolean isScriptAction();

  public boolean hasCustomSMTP();
  
  public String getServiceName();
  
  public boolean isSubFormAction();
  
  public UserExecutionDetails getUserExecutionDetails();

  Integer getTicketType();

  /**
   * Of the two overloads, only this one declares DataAccessException; the accessID variant
   * declares no checked exception.
   */
  boolean checkAndUpdateTaskLimit(int taskType, int size, boolean isIncrement) throws DataAccessException;

  boolean checkAndUpdateTaskLimit(int taskType, int size, boolean isIncrement, Long accessID);

  public HashMap<String,Object> getDelugeExecutionDetails();

  public String getCurrentUserTicket();

  public Object getServiceDetails();

  public String getCurrentServiceName();

  public int getMaxWorkflowStatementLimit();

  public String getLanguage();

  /**
   * Returns a raw HashMap, keyed by the same value and type pair that getSystemVariableValue
   * takes.
   */
  public HashMap getSystemVariableDetail(String variableValue,String variableType);

  /**
   * May throw any Exception, so callers must handle a checked failure.
   */
  public String getSystemVariableValue(String variableValue,String variableType) throws Exception;

  public String getDataCenter();
  
  public String getZohoDomain();
}
