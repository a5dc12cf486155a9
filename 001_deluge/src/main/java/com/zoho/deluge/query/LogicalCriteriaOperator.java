/*
 * Defines the two logical connectives for combining criteria, each returning its symbol, && or ||,
 * through getCriteriaString.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

/**
 * This class represents the CriteriaOperator of criteria.
 */
public enum LogicalCriteriaOperator implements CriteriaOperator, Serializable {

    LOGICALAND("&&"),
    LOGICALOR("||");

    String criteriaString = null;

    LogicalCriteriaOperator(String criteria) {
        criteriaString = criteria;
    }

    @Override
    public String getCriteriaString() {
        return criteriaString;
    }

}
