/*
 * Counts how many times one task type has run against a ceiling. executedCount carries the earlier
 * total for the period, current counts this run, and their sum is checked against max on every
 * setCurrent or incrementCurrent. A max below zero turns the check off. Going past the ceiling
 * caps current, stores the excess in overflow and throws limitExceed.
 */
package com.zoho.deluge.limitation;

import com.zoho.deluge.error.ExecutionException;

public class Limitation{
	private Integer executedCount;//Total task executed of specified task type for limited duration (daily/monthly/per exec)
	
	private Integer current;//Current howmuch executed in kernel
	private Integer overflow;

	private Integer max;//Max limitation
	
	private Integer taskType;//task type id, see LimitationConstants
	
	public Limitation(int taskType,int max, int executedCount,int overflow){
		this.taskType= taskType;
		this.executedCount = executedCount;
		this.current=0;
		this.overflow = overflow;
		this.max = max;
	}

	/**
	 * Nothing counted yet and no limit until setMax.
	 */
	public Limitation(int taskType){
		this(taskType, -1, 0, 0);
	}

	public void setExecutedCount(int executedCount) {

		this.executedCount =executedCount;
	}
	
	/**
	 * Example: max 100, executedCount 95, setCurrent(8). The sum 103 exceeds 100, so current
	 * becomes 5 and overflow 3, and the exception is thrown after both are stored.
	 */
	public void setCurrent(Integer current) {
		// a negative max means no limit
		if((current+this.executedCount )>this.max
				&&this.max>=0){
			this.current = this.max-this.executedCount;
			this.overflow = current-this.current;
			
			throw ExecutionException.getInstance(1, "limitExceedError", "limitExceed",
					new String[]{TaskDetails.getTaskType(taskType).getDisplayName(), this.max.toString()}, -1);
		}
		
		this.current = current;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	
	public Integer getExecutedCount() {
		return executedCount;
	}
	
	public int getCurrent() {
		return current;
	}
	public Integer getOverflow() {
		return overflow;
	}
	public void setOverflow(int overflow) {
		this.overflow = overflow;
	}
	public String getDisplayName() {
		return ExecutionLimits.getTaskDisplayName(taskType);
	}
	public Integer getMax() {
		return max;
	}
	public Integer getTaskType() {
		return taskType;
	}
	
	public void incrementCurrent(int taskType){
		
		setCurrent(current+1);
	}
	
	/**
	 * The arithmetic is integer before widening to double: current 3, executedCount 7 and max 20
	 * give 10*100/20 = 50.0, while a sum of 1 over max 3 gives 33.0.
	 */
	public double getTotalExecutedPercentage(){

		return ( (current+executedCount) * 100/max);
	}
	
	public Integer getTotalExecutionCount() {
		return (current+executedCount);
	}
	
	public Integer getCountBasedOnPercentage(int percentage) {
		return ((max * percentage )/100);
	}
	
	public double getExecutedPercentage(){

		return (executedCount * 100/max);
	}
}
