// Stand-in for the platform's invoke action service that the host hands to the engine: the actions of connected services and their inputs.
package com.zoho.workengine.services.invokeaction;

import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.util.List;

import org.json.JSONObject;

public interface InvokeActionInterface {

	boolean isInvokeAction(String functionName);

	/** The action's full name for its id. */
	String getInvokeActionString(Long actionId) throws Exception;

	/** Service name, version and script name of the action, at indexes 0, 1 and 2. */
	String[] getDelugeServiceAndVersion(String actionName) throws Exception;

	List<ActionElementsBean> getActionElements(String connectionName, String actionName) throws Exception;

	/** Checks that the action may be used in the script. */
	void invokeActionValidation(SymbolTable symbolTable, String connectionName, String actionName) throws Exception;

	/** The ids of the action as connected: "connected_action_id" and "connection_id". */
	JSONObject getConnectedActionId(String connectionName, String actionName) throws Exception;

	Object executeAction(Long appId, String connectionName, String actionName, JSONObject arguments) throws Exception;
}
