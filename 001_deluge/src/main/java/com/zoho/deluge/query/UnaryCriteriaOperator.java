/*
 * Lists the unary criteria operators, each paired with the string that getCriteriaString returns
 * for it.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public enum UnaryCriteriaOperator implements CriteriaOperator, Serializable {
	NEGATE("not"),
    IS_TRUE("true");

	String criteriString;

    UnaryCriteriaOperator(String criteriString) {
		this.criteriString = criteriString;
	}

	   public String getCriteriaString() {
		return criteriString;
	}
}
