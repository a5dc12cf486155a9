package com.zoho.deluge.v1.core;

import org.json.JSONObject;

/**
 *the <code>ExecutionConfigurations</code> provides the convinient access to some of the execution configurations.
 *
 */
public interface ExecutionConfigurations {

    /**
     * <p>
     * returns all the invokeurl configurations which are needed for the deluge script file to execute
     * </p>
     * @return a <code>JSONObject</code> which contains all the invokeurl configurations required for the execution
     */
    public JSONObject getInvokeUrlConfiguration();

    /**
     * Returns the task limitation settings as JSON; the implementation decides the keys.
     */
    public JSONObject getTaskLimitations();

}
