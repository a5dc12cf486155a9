/*
 * Represents one comparison of a column against an expression. The column path is kept as names
 * and is never evaluated. Only the right-hand expression is used: validation checks its possible
 * types and execution evaluates it to a value. Either outcome is packed with the column and
 * operator into a BINARY CriteriaData.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class BinaryCriteria implements Criteria {
    protected CriteriaOperator operator;
    /**
     * Column path as a list of names; the same array reference is handed to every CriteriaData
     * built from this criterion.
     */
    protected String[] lhsColumn;
    protected DelugeExpression rhs;
    protected int lineNumber;

    public BinaryCriteria(CriteriaOperator operator, String[] lhsColumn, DelugeExpression rhs, int lineNumber) {
        this.operator = operator;
        this.lhsColumn = lhsColumn;
        this.rhs = rhs;
        this.lineNumber = lineNumber;
    }

	@Override
	public CriteriaData validateCriteria(ExpressionFactory statementFactory, ValidationDetails vd) {
		Set<Class<? extends DelugeObject>> rhsDataType = this.rhs.validateExpression(statementFactory, vd);
		return new CriteriaData(CriteriaData.Type.BINARY, this.lhsColumn, this.operator, rhsDataType);
	}

	@Override
	public CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex) {
		DelugeObject rhsValue = this.rhs.execute(ex, engineSet);
		return new CriteriaData(CriteriaData.Type.BINARY, this.lhsColumn, this.operator, rhsValue);
	}
}
