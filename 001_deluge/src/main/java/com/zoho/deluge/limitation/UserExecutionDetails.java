/*
 * Defines the contract that per-user execution limit tracking must meet. It reports task limits,
 * counts of executed tasks, timing and size caps. It also performs checks on record counts that
 * raise ExecutionException when a limit is exceeded. Subclasses supply all behaviour.
 */
package com.zoho.deluge.limitation;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class UserExecutionDetails {

    /**
     * Maps an integer task key to its Limitation. It is protected so that subclasses can fill and
     * read it, and it starts empty.
     */
    protected HashMap<Integer, Limitation> limitation = new HashMap<Integer, Limitation>();
	
    public abstract Integer getTaskLimitation(int taskName);
    public abstract JSONObject getExecutedTasksJSON();
    public abstract Long getExecutionStartTime();
    public abstract Limitation getLimitation(int taskName);
    public abstract Map<Integer, Integer> getExecutedTasks();
    public abstract Map<String, Integer> getExecutedTasksNameVsCount();
    /**
     * It can fail with a persistence DataAccessException, so callers must handle storage errors.
     */
    public abstract void manipulateTaskLimit(int key) throws com.adventnet.persistence.DataAccessException;
    public abstract void throwLimitError(ExecutionReferencer executionReferencer, Integer resIntLimit, Integer resIntCurr, String errorMsg, int operationId, boolean iServeScript, Long processingTime);
    public abstract long getPlanWorkflowLimit();
    public abstract com.adventnet.workengine.executionlimit.TaskDetails getTaskExecutionObj(int taskName, Long userId, Integer zoid);
    public abstract void updateFileCnt(String type, Long rowId) throws Exception;
    public abstract int getInvokeurlDownloadSize();
    public abstract int getIntegDownloadSize();
    public abstract int getInfoLimit();
    public abstract int getRangeLimit();
    public abstract long getStartTime();
    public abstract int getSocketTimeOut();
    public abstract int getInvokeActionLimit();
    public abstract void checkFetchRecordRange(int recordCount) throws ExecutionException;
    public abstract void checkDeleteRecordCount(int recordCount) throws ExecutionException;
}
