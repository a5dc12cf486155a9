/*
 * Represents a criterion made of one variable path: validation and execution each return a new
 * UNARY CriteriaData whose left-hand column is that path, and both ignore their arguments.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
@SuppressWarnings("null")
public class UnaryCriteria implements Criteria {

    protected String[] variableName;

    public UnaryCriteria(String[] variableName) {
        // Keeps the caller's array itself, without copying it.
        this.variableName = variableName;
    }

    @Override
    public CriteriaData validateCriteria(ExpressionFactory statementFactory, ValidationDetails vd) {
        CriteriaData data = new CriteriaData(CriteriaData.Type.UNARY);
        data.setLhsColumn(variableName);
        return data;
    }

    @Override
    public CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex) {
        // A new object is built per call, so results never share state; no right-hand side is set.
        CriteriaData data = new CriteriaData(CriteriaData.Type.UNARY);
        data.setLhsColumn(this.variableName);
        return data;
    }

}
