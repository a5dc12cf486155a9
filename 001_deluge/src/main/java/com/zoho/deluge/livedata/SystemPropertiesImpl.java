/*
 * Implements SystemProperties with constant answers: every object-returning method gives null,
 * every boolean method gives false and every int method gives 0. No argument is read and no state
 * is kept, so results never vary between calls.
 */
package com.zoho.deluge.livedata;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.limitation.UserExecutionDetails;

import java.util.HashMap;
import java.util.Map;

public class SystemPropertiesImpl implements SystemProperties{

	@Override
	public String getAdminMailID() {
		return null;
	}

	@Override
	public Long getScopeID() {
		return null;
	}

	@Override
	public Long getAdminZuID() {
		return null;
	}

	@Override
	public String getAdminName() {
		return null;
	}

	@Override
	public String getLoginMailID() {
		return null;
	}

	@Override
	public Long getLoginZUID() {
		return null;
	}

	@Override
	public String getLoginName() {
		return null;
	}

	@Override
	public String getRemoteUserIP() {
		return null;
	}

	@Override
	public String getIPAddress() {
		return null;
	}

	@Override
	public String getAppURI() {
		return null;
	}

	@Override
	public int getActionType() {
		// Returns 0 for the action type, the same value getMaxWorkflowStatementLimit gives.
		return 0;
	}

	@Override
	public boolean isLoggerEnabled() {
		return false;
	}

	@Override
	public boolean isClientBasedAction() {
		return false;
	}

	@Override
	public boolean isTemplateBasedAction() {
		return false;
	}

	@Override
	public boolean isValidationBasedAction() {
		return false;
	}

	@Override
	public boolean checkAndUpdateTaskLimit(int taskType, int size, boolean isIncrement) throws DataAccessException {
		return false;
	}

	/**
	 * This overload takes a Map instead of a size and increment flag; the interface does not
	 * declare it, so it is reachable only through this class type.
	 */
	public boolean checkAndUpdateTaskLimit(int taskType, Map fileDetail) {
		return false;
	}

	@Override
	public UserExecutionDetails getUserExecutionDetails() {
		return null;
	}

	@Override
	public Integer getTicketType() {
		return null;
	}

	@Override
	public boolean checkAndUpdateTaskLimit(int taskType, int size, boolean isIncrement, Long accessID) {
		return false;
	}

	@Override
	public HashMap<String, Object> getDelugeExecutionDetails() {
		return null;
	}

	@Override
	public boolean hasCustomSMTP() {
		return false;
	}

	@Override
	public String getServiceName() {
		return null;
	}

	@Override
	public boolean isSubFormAction() {
		return false;
	}

	@Override
	public boolean isScriptAction() {
		return false;
	}

	@Override
	public String getAppId() {
		return null;
	}

	@Override
	public String getAppName() {
		return null;
	}

	@Override
	public String getCurrentUserTicket() {
		return null;
	}

	@Override
	public Object getServiceDetails() {
		return null;
	}

	@Override
	public String getCurrentServiceName() {
		return null;
	}

	@Override
	public String getRemoteServiceIP() {
		return null;
	}

	@Override
	public int getMaxWorkflowStatementLimit() {
		return 0;
	}

	@Override
	public String getLanguage() {
		return null;
	}

	@Override
	public HashMap getSystemVariableDetail(String variableValue, String variableType) {
		return null;
	}

	@Override
	public String getSystemVariableValue(String variableValue, String variableType) throws Exception {
		return null;
	}

	@Override
	public String getDataCenter() {
		return null;
	}

	@Override
	public String getZohoDomain() {
		return null;
	}
}
