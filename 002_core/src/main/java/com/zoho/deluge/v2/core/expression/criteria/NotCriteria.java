/*
 * Wraps one criterion for negation by producing a NOT CriteriaData whose only child, stored as
 * left, is the wrapped criterion's data, while right stays null. Nothing is negated here; the node
 * only records the structure, in both validation and execution.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class NotCriteria implements Criteria {
    Criteria criteria;

    public NotCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

	@Override
	public CriteriaData validateCriteria(ExpressionFactory statementFactory, ValidationDetails vd) {
		CriteriaData data = new CriteriaData(CriteriaData.Type.NOT);
		data.setLeft(criteria.validateCriteria(statementFactory, vd));
		return data;
	}

	@Override
	public CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex) {
		CriteriaData data = new CriteriaData(CriteriaData.Type.NOT);
		data.setLeft(criteria.executeCriteria(engineSet, ex));

		return data;
	}
}
