/*
 * Integer codes shared by the limit tables: task type keys, the category values that
 * getTaskCatagory returns, and a length cap for alert messages.
 */
package com.zoho.deluge.limitation;

public class LimitationContants{
	public final static int TASK_EXEC_LIMIT_STATEMENT=0;
	public final static int TASK_EXEC_LIMIT_EMAIL = 1;
	public final static int TASK_EXEC_LIMIT_GETURL=3;
	public final static int TASK_EXEC_LIMIT_POSTURL=4;
	public final static int TASK_EXEC_LIMIT_INVOKEURL=7;	
	public final static int TASK_EXEC_LIMIT_TIME=21;
	public final static int TASK_EXEC_LIMIT_FUNCTIONEXEC=22;
    public final static int TASK_EXEC_LIMIT_ALERT_STATEMENT=23;
	
    /**
     * Returned by ExecutionLimits.getTaskCatagory and matched in the switch of getTaskMaxLimit.
     */
    public final static int DAILY_TASK=0;
    public final static int MONTHLY_TASK=1;
    public final static int PER_EXECUTION_TASK=2;
	
    public static final int MAX_ALERT_MESSAGE_LENGTH=256;
    
}
