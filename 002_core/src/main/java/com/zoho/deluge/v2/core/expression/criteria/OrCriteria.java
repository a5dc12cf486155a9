/*
 * Combines two criteria with a logical OR by building a tree node. Validation and execution each
 * produce a CriteriaData of type OR whose left and right children come from the two sub-criteria,
 * mirroring the AND criterion apart from the type.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class OrCriteria implements Criteria {
    Criteria lhsCriteria;
    Criteria rhsCriteria;

    public OrCriteria(Criteria lhs, Criteria rhs) {
        lhsCriteria = lhs;
        rhsCriteria = rhs;
    }

    @Override
	public CriteriaData validateCriteria(ExpressionFactory statementFactory, ValidationDetails vd) {
		CriteriaData data = new CriteriaData(CriteriaData.Type.OR);
		data.setLeft(lhsCriteria.validateCriteria(statementFactory, vd));
		data.setRight(rhsCriteria.validateCriteria(statementFactory, vd));
		
		return data;
	}

	@Override
	public CriteriaData executeCriteria(EngineSet engineSet, ExecutionDetails ex) {
		CriteriaData data = new CriteriaData(CriteriaData.Type.OR);
		// Both sides are always executed, left then right, because only the child data is recorded
		// here and no truth value is computed.
		data.setLeft(lhsCriteria.executeCriteria(engineSet, ex));
		data.setRight(rhsCriteria.executeCriteria(engineSet, ex));

		return data;
	}
}
