/*
 * Combines two criteria with a logical AND by building a tree node rather than computing a truth
 * value. Validation and execution both produce a CriteriaData of type AND whose left and right
 * children come from the two sub-criteria.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class AndCriteria implements Criteria {
    Criteria lhsCriteria;
    Criteria rhsCriteria;

    public AndCriteria(Criteria lhs, Criteria rhs) {
        lhsCriteria = lhs;
        rhsCriteria = rhs;
    }

	@Override
	public CriteriaData validateCriteria(ExpressionFactory statementFactory, ValidationDetails vd) {
		CriteriaData data = new CriteriaData(CriteriaData.Type.AND);
		data.setLeft(lhsCriteria.validateCriteria(statementFactory, vd));
		data.setRight(rhsCriteria.validateCriteria(statementFactory, vd));
		
		
		return data;
	}

	@Override
	public CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex) {
		CriteriaData data = new CriteriaData(CriteriaData.Type.AND);
		// Both sides are always executed, left before right, and nothing is skipped, because this
		// node only records the two child results.
		data.setLeft(lhsCriteria.executeCriteria(engineSet, ex));
		data.setRight(rhsCriteria.executeCriteria(engineSet, ex));

		return data;
	}
}
