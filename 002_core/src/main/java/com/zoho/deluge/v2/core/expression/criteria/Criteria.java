/*
 * Contract for the nodes of a criteria tree. Validation turns a node into CriteriaData carrying
 * static type information, and execution turns it into CriteriaData carrying evaluated values;
 * nodes are Serializable.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface Criteria extends Serializable {
	CriteriaData validateCriteria(ExpressionFactory stmtLst, ValidationDetails vd);
	CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex);
}
