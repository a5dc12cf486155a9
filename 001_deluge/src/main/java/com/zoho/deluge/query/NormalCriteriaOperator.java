package com.zoho.deluge.query;

import java.io.Serializable;

/**
 * This class represents the NormalCriteriaOperator of criteria.
 */
public enum NormalCriteriaOperator implements CriteriaOperator, Serializable {

    /**
     * "==" and "=" map to different constants; "not_in" and "is_not" use underscores.
     */
    DOUBLE_EQUALS("=="),
    LESSTHAN_EQUAL("<="),
    GREATERTHAN_EQUAL(">="),
    IN("in"),
    IS("is"),
    NOT_IN("not_in"),
    IS_NOT("is_not"),
    NOT_EQUAL("!="),
    LESSTHAN("<"),
    GREATERTHAN(">"),
    EQUAL("=");

    private String criteriaString;

    NormalCriteriaOperator(String criteria) {
        criteriaString = criteria;
    }

    @Override
    public String getCriteriaString() {
        return criteriaString;
    }

    /**
     * Returns the instance for the passed operator.
     *
     * @param opr comparison operator as String
     * @return criteria comparision operator of the operator
     */
    public static NormalCriteriaOperator getInstance(String opr) {
        // Input is lowercased before an exact match: "Not_In" gives NOT_IN. Unknown text gives
        // null, and a null argument throws NullPointerException.
        for (NormalCriteriaOperator tempOpr : NormalCriteriaOperator.values()) {
            if (tempOpr.getCriteriaString().equals(opr.toLowerCase())) {
                return tempOpr;
            }
        }
        return null;
    }

}
