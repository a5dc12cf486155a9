/*
 * Lists the string and emptiness tests a function-call criterion can apply, keyed by the lowercase
 * function name.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public enum FunctionCriteriaOperator implements CriteriaOperator, Serializable {
	
	CONTAINS("contains"),
	CONTAINSIGNORECASE("containsignorecase"),
	ENDSWITH("endswith"),
	ENDSWITHIGNORECASE("endswithignorecase"),
	STARTSWITH("startswith"),
	STARTSWITHIGNORECASE("startswithignorecase"),
	EQUALSIGNORECASE("equalsignorecase"),
	ISEMPTY("isempty");
	
	private String criteriaString;
	
	private FunctionCriteriaOperator(String criteriaString) {
		this.criteriaString = criteriaString;
	}
	
	@Override
	public String getCriteriaString() {
		return this.criteriaString;
	}
	
	/**
	 * Matches the lowercased name against each constant's string, so "startsWith" gives
	 * STARTSWITH. An unknown name gives null, and a null name throws NullPointerException.
	 */
	public static FunctionCriteriaOperator getInstance(String opr) {
		FunctionCriteriaOperator tempOpr;
		FunctionCriteriaOperator[] oprList = FunctionCriteriaOperator.values();
		for (int i = 0; i < oprList.length; i++) {
			tempOpr = oprList[i];
			if (tempOpr.getCriteriaString().equals(opr.toLowerCase())) {
				return tempOpr;
			}
		}
		return null;
	}

}
