/*
 * Ties each limited task-type id from LimitationConstants to a short name, a period category
 * (daily, monthly or per execution) and the display label used in limit-exceeded messages.
 * getTaskType finds the entry by id.
 */
package com.zoho.deluge.limitation;

public enum TaskDetails {
	
	TASK_EXEC_LIMIT_EMAIL(LimitationConstants.TASK_EXEC_LIMIT_EMAIL,"email",LimitationConstants.DAILY_TASK, "Email task" ),
	TASK_EXEC_LIMIT_WEBHOOK(LimitationConstants.TASK_EXEC_LIMIT_WEBHOOK,"webhook",LimitationConstants.DAILY_TASK, "Webhook call" ),
	TASK_EXEC_LIMIT_INVOKEURL(LimitationConstants.TASK_EXEC_LIMIT_INVOKEURL,"integration_url_api",LimitationConstants.DAILY_TASK, "Integration task" ),
	TASK_EXEC_LIMIT_INVOKEURL_API(LimitationConstants.TASK_EXEC_LIMIT_INVOKEURL_API,"integration_api",LimitationConstants.DAILY_TASK, "Invoke url api task" ),
	TASK_EXEC_LIMIT_STATEMENT(LimitationConstants.TASK_EXEC_LIMIT_STATEMENT,"statement",LimitationConstants.PER_EXECUTION_TASK, "Statement" ),
	TASK_EXEC_LIMIT_TIME(LimitationConstants.TASK_EXEC_LIMIT_TIME,"time",LimitationConstants.PER_EXECUTION_TASK, "Time" ),
	TASK_EXEC_LIMIT_FUNCTIONEXEC(LimitationConstants.TASK_EXEC_LIMIT_FUNCTIONEXEC,"function_execution",LimitationConstants.MONTHLY_TASK, "Function Execution" ),
	TASK_EXEC_LIMIT_SMS(LimitationConstants.TASK_EXEC_LIMIT_SMS,"sms",LimitationConstants.MONTHLY_TASK, "SMS task" );
	;
	private final int id;
	private final int category;
	private final String name;
	private final String displayName;
	
	/**
	 * Argument order is id, name, category, display name, which matches every constant above.
	 */
	TaskDetails(int id,String name,int category,String displayName) {
		this.id = id;
		this.name = name;
		this.category=category;
		this.displayName=displayName;
	}
	
	public int getID(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public int getCategory(){
		return category;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * A linear search over all constants. An id with no entry, such as TASK_EXEC_LIMIT_GETURL (3)
	 * or TASK_EXEC_LIMIT_POSTURL (4), returns null, so callers must handle a null result.
	 */
	public static TaskDetails getTaskType(int key){
        for(TaskDetails type:values()){
            if(type.id==key)return type;
        }
        return null;
    }
}
