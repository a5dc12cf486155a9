/*
 * Describes a filter on a field, given by a field path, an operator, a second filter operator and
 * an optional count expression. Validation and execution both copy the path and the two operators
 * into a FILTER CriteriaData. Only execution evaluates the count; validation leaves the count
 * expression untouched.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class FilterCriteria implements Criteria {
    private String[] fieldName;
    private CriteriaOperator operator;
    private CriteriaOperator filterOpearator;
    /**
     * Optional; when it is null, the CriteriaData that is built has no count.
     */
    private @Nullable DelugeExpression count;

    public FilterCriteria(String[] fieldName, CriteriaOperator operator, CriteriaOperator filterOperator, @Nullable DelugeExpression count) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.filterOpearator = filterOperator;
        this.count = count;
    }

    public String[] getFieldName() {
        return fieldName;
    }

    public void setFieldName(String[] fieldName) {
        this.fieldName = fieldName;
    }

    public CriteriaOperator getOperator() {
        return operator;
    }

    public void setOperator(CriteriaOperator operator) {
        this.operator = operator;
    }

    /**
     * Gets and sets the filter operator given to the constructor, not an evaluated value.
     */
    public CriteriaOperator getRhsValue() {
        return filterOpearator;
    }

    public void setRhsValue(CriteriaOperator filterOpearator) {
        this.filterOpearator = filterOpearator;
    }
    
    @Override
    public CriteriaData validateCriteria(ExpressionFactory statementFactory, ValidationDetails vd) {
        CriteriaData criteriaData = new CriteriaData(CriteriaData.Type.FILTER);
        criteriaData.setLhsColumn(this.fieldName);
        criteriaData.setOperator(this.operator);
        criteriaData.setFilterOperator(this.filterOpearator);
        return criteriaData;
    }

    @Override
    public CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex) {
        CriteriaData criteriaData = new CriteriaData(CriteriaData.Type.FILTER);
        criteriaData.setLhsColumn(this.fieldName);
        criteriaData.setOperator(this.operator);
        criteriaData.setFilterOperator(this.filterOpearator);
        
        // Evaluated with the current execution context on every execution, so each run can see a
        // different value; the result is stored as-is, with no type check here.
        if(this.count != null) {
            criteriaData.setCount(this.count.execute(ex, engineSet));
        }
        return criteriaData;
    }
}
