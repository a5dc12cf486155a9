/*
 * Lists the relative date filters a filter criterion can use, each keyed by a lowercase two-word
 * phrase such as "last weeks" or "ago months".
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public enum FilterCriteriaOperator implements CriteriaOperator, Serializable{
	LAST_DAYS("last days"),
	LAST_WEEK("last week"),
	LAST_WEEKS("last weeks"),
	LAST_MONTH("last month"),
	LAST_MONTHS("last months"),
	LAST_YEAR("last year"),
	LAST_YEARS("last years"),
	NEXT_DAYS("next days"),
	NEXT_WEEK("next week"),
	NEXT_WEEKS("next weeks"),
	NEXT_MONTH("next month"),
	NEXT_MONTHS("next months"),
	NEXT_YEAR("next year"),
	NEXT_YEARS("next years"),
	THIS_WEEK("this week"),
	THIS_MONTH("this month"),
	THIS_YEAR("this year"),
	DAYS_AGO("ago days"),
	WEEKS_AGO("ago weeks"),
	MONTHS_AGO("ago months"),
	YEARS_AGO("ago years");
	
	
	private String criteriaString;
	
	private FilterCriteriaOperator(String criteriaString) {
		this.criteriaString = criteriaString;
	}
	@Override
	public String getCriteriaString() {
		return this.criteriaString;
	}
	
	/**
	 * Lowercases the input and scans values() in declaration order for an exact match, so "Last
	 * Weeks" gives LAST_WEEKS. An unknown phrase gives null, and a null input throws
	 * NullPointerException.
	 */
	public static FilterCriteriaOperator getInstance(String opr) {
		FilterCriteriaOperator tempOpr;
		FilterCriteriaOperator[] oprList = FilterCriteriaOperator.values();
		for (int i = 0; i < oprList.length; i++) {
			tempOpr = oprList[i];
			if (tempOpr.getCriteriaString().equals(opr.toLowerCase())) {
				return tempOpr;
			}
		}
		return null;
	}

}
