/*
 * Integer ids for limited task types and for the periods their counts cover; TaskDetails maps the
 * ids to names and categories.
 */
package com.zoho.deluge.limitation;

public class LimitationConstants {
	public static final int TASK_EXEC_LIMIT_STATEMENT =  0;
	public static final int TASK_EXEC_LIMIT_EMAIL = 1;
	public static final int TASK_EXEC_LIMIT_GETURL =  3;
	public static final int TASK_EXEC_LIMIT_POSTURL = 4;
	public static final int TASK_EXEC_LIMIT_WEBHOOK = 12;
	public static final int TASK_EXEC_LIMIT_INVOKEURL = 7;
	public static final int TASK_EXEC_LIMIT_INVOKEURL_API = 24;
	public static final int TASK_EXEC_LIMIT_TIME = 21;

	public static final int TASK_EXEC_LIMIT_FUNCTIONEXEC = 22;
	public static final int TASK_EXEC_LIMIT_SMS = 23;
	/**
	 * Period categories are a separate range from the task ids above, so 0 means daily here but
	 * statement as a task id.
	 */
	public static final int DAILY_TASK = 0;
	public static final int MONTHLY_TASK = 1;
	public static final int PER_EXECUTION_TASK = 2;
}
