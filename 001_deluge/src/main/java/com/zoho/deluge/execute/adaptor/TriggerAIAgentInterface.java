package com.zoho.deluge.execute.adaptor;

import org.json.JSONObject;

/**
 * Interface for Deluge scripts to interact with AI Agents.
 * This interface defines the contract for executing AI Agent operations from Deluge code.
 */
public interface TriggerAIAgentInterface {
	
	/**
	 * Executes an AI Agent with the provided parameters.
	 * 
	 * @param aiAgentName The name of the AI Agent to execute
	 * @param message The message to send to the AI Agent
	 * @param context The context in which to execute the AI Agent
	 * @return JSONObject containing the response from the AI Agent
	 * @throws Exception if the AI Agent execution fails
	 */
	JSONObject executeAIAgent(String aiAgentName, String message, JSONObject context) throws Exception;
	
	/**
	 * Checks if the AI Agent is enabled.
	 * 
	 * @return true if AI Agent is enabled, false otherwise
	 * @throws Exception if the check fails
	 */
	boolean isAIAgentEnabled() throws Exception;
	
	/**
	 * Validates if the AI Agent is valid.
	 * 
	 * @param aiAgentName The name of the AI Agent to validate
	 * @return true if the AI Agent is valid
	 */
	boolean isValidAIAgent(String aiAgentName);
}
