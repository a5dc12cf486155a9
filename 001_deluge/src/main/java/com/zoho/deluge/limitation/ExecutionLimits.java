/*
 * Holds static per-task limit tables and enforces them on a running execution. The static block
 * fills display names and three limit maps keyed by task type, and each type sits in at most one
 * of those maps. getTaskCatagory and getTaskMaxLimit read the maps. updateAndCheckTaskLimit takes
 * the caller's UserExecutionDetails and passes each counted task to manipulateTaskLimit, which
 * keeps one Limitation per type inside that object and throws once the projected count passes its
 * max.
 */
package com.zoho.deluge.limitation;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionLimits{
	
	/**
	 * Human-readable label per task type code, returned by getTaskDisplayName;
	 * TASK_EXEC_LIMIT_ALERT_STATEMENT has no entry, so its lookup gives null.
	 */
	public static HashMap<Integer,String> taskDisplayName = new HashMap<Integer,String>();
	
    /**
     * Which of these three maps holds a type decides its category in getTaskCatagory.
     */
    public static HashMap<Integer,Integer> perExecutionLimit = new HashMap<Integer,Integer>();
    
    public static HashMap<Integer,Integer> dailyExecutionLimit = new HashMap<Integer,Integer>();
    
    public static HashMap<Integer,Integer> monthlyExecutionLimit = new HashMap<Integer,Integer>();
    
    
    private static final int MAX_EMAIL_LIMITATION=500;//500;
    
    private static final int MAX_GETURL_LIMITATION=500;//500;
    
    private static final int MAX_POSTURL_LIMITATION=500;//500;
    
    /**
     * A negative max is treated as uncapped by the check in manipulateTaskLimit.
     */
    private static final int MAX_WORKFLOW_ALLOWED=-1;
    
    private static final int MAX_INVOKEURL_LIMITATION=500;//500;
    
    private static final int MAX_FUNCTION_EXECUTION_COUNT=500;
    
    /**
     * Milliseconds, matching the elapsed-time count computed for TASK_EXEC_LIMIT_TIME.
     */
    private static final int MAX_FUNCTION_EXECUTION_TIME=15000;
    
    private static final int MAX_ALERT_FUNCTION_EXECUTION_COUNT=10;
    
    private static final int MAX_COLLECTION_SIZE=25000;
    
    static{
        try{
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_EMAIL,"Email task");
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_GETURL,"Get url task");
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_POSTURL,"Post url task");
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_INVOKEURL,"Invoke url task");
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_STATEMENT, "Statement");
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_TIME,"Time");
        	taskDisplayName.put(LimitationContants.TASK_EXEC_LIMIT_FUNCTIONEXEC,"Function Execution");
        	
        	dailyExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_EMAIL, MAX_EMAIL_LIMITATION);
        	dailyExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_GETURL, MAX_GETURL_LIMITATION);
        	dailyExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_POSTURL,MAX_POSTURL_LIMITATION);
        	dailyExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_INVOKEURL,MAX_INVOKEURL_LIMITATION);
        	
        	perExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_STATEMENT, MAX_WORKFLOW_ALLOWED);
        	perExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_TIME,MAX_FUNCTION_EXECUTION_TIME);
            perExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_ALERT_STATEMENT, MAX_ALERT_FUNCTION_EXECUTION_COUNT);
        	
        	monthlyExecutionLimit.put(LimitationContants.TASK_EXEC_LIMIT_FUNCTIONEXEC,MAX_FUNCTION_EXECUTION_COUNT);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Checks the per-execution map first, then daily, then monthly, and returns null when the type
     * is in none of them.
     */
    public static Integer getTaskCatagory(int taskType){
    	
    	if(perExecutionLimit.containsKey(taskType)) return LimitationContants.PER_EXECUTION_TASK;
    	
    	if(dailyExecutionLimit.containsKey(taskType)) return LimitationContants.DAILY_TASK;
    	
    	if(monthlyExecutionLimit.containsKey(taskType)) return LimitationContants.MONTHLY_TASK;
    	
    	return null;
    }
    
    /**
     * Picks the map by category and reads the limit from it; for example, TASK_EXEC_LIMIT_EMAIL is
     * daily and yields 500. The type must have a category, since the switch unboxes the Integer
     * from getTaskCatagory and a null there throws NullPointerException.
     */
    public static Integer getTaskMaxLimit(int taskType) {
    	switch(getTaskCatagory(taskType)) {
    	
    	case LimitationContants.DAILY_TASK : 
    		return dailyExecutionLimit.get(taskType);
    	case LimitationContants.MONTHLY_TASK : 
    		return monthlyExecutionLimit.get(taskType);
    	case LimitationContants.PER_EXECUTION_TASK : 
    		return perExecutionLimit.get(taskType);
    	default :
    		return null;
    	}
    }
    
    public static String getTaskDisplayName(int taskType) {
    	return taskDisplayName.get(taskType);
    }
    
    public static void updateAndCheckTaskLimit(ExecutionReferencer thisEI,int taskType) throws Exception{
    	
    	UserExecutionDetails execLim = thisEI.getSystemProperties().getUserExecutionDetails();
    	
    	// Each statement also advances the elapsed-time check, so a long run of statements can
    	// fail on the time limit before the statement count is updated.
    	if(taskType == LimitationContants.TASK_EXEC_LIMIT_STATEMENT) {
    		manipulateTaskLimit(execLim, LimitationContants.TASK_EXEC_LIMIT_TIME, 1, true);
    	}
    
    	manipulateTaskLimit(execLim, taskType, 1, true);
    }
    
    
    public static void manipulateTaskLimit(UserExecutionDetails execLim,int taskType,int currentCount,boolean isIncrement) throws DataAccessException{
    	
    	// Creates the Limitation lazily on first use of this type, taking its max from the
    	// UserExecutionDetails, so later calls in the same execution reuse that counter.
    	if(execLim.limitation.get(taskType)==null) {
    		
    		Limitation limitfield = getLimitation(taskType);
    		limitfield.setMax(execLim.getTaskLimitation(taskType));
    		
    		execLim.limitation.put(taskType, limitfield);
    	}
    	Limitation limitfield = execLim.limitation.get(taskType);
    	
    	Integer expected_Count = null;
    	
    	switch(taskType){
    	
    	case LimitationContants.TASK_EXEC_LIMIT_TIME:
    		// elapsed milliseconds since the execution started
    		expected_Count = new Long(System.currentTimeMillis() - execLim.getExecutionStartTime()).intValue();
    		break;
    	default :
    		// Count-based tasks project one more than the current count.
    		expected_Count = ((Integer)limitfield.getCurrent()).intValue() + 1;
    		break;
    	}
    	
    	
    	Integer maxLimit = limitfield.getMax();
    	
    	// A negative max skips the check. Example: max 500, executed count 498 and current 1 give
    	// expected 2, and 500 is allowed; the next call gives 3, and 501 throws.
    	if(limitfield.getExecutedCount()+expected_Count > maxLimit && maxLimit>=0){
			
			// Overflow is recorded before the throw, and current stays unchanged.
			limitfield.setOverflow(limitfield.getOverflow().intValue() + 1);

			throw ExecutionException.getInstance(1,"limitExceedError","limitExceed",new String[] { limitfield.getDisplayName(),limitfield.getMax().toString()}, -1);
		}
    	else{
    		
    		// For the time task this stores the latest elapsed milliseconds, not a running sum.
    		limitfield.setCurrent(expected_Count);
    	}
    }
    
    public static Limitation getLimitation(int taskType){
    	return new Limitation(taskType);
    }
    
    /**
     * True only for a Map or List holding more than 25000 entries; exactly 25000, null or any
     * other type returns false.
     */
    public static boolean isCollectionObjectSizeLimitReached(Object collObj){
    	
    	if(collObj!=null){
    		
    		if(collObj instanceof Map){
    			return MAX_COLLECTION_SIZE<((Map)collObj).size();
    		}
    		
    		else if(collObj instanceof List){
    			return MAX_COLLECTION_SIZE<((List)collObj).size();
    		}
    	}
    	
    	return false;
    }
    
}
