/*
 * Represents the unary negation of a fetch condition by asking the wrapped criteria for its
 * negated form.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.query.Query;
import com.zoho.workengine.parser.symbolTable.NView;

public class NegateCriteria <L,R> extends FetchCriteria <L,R>  {
	
	public NegateCriteria(L left,  String operator) {
		super(left, null, operator, FetchCriteriaType.UNARY_CRITERIA);
	}

	protected NegateCriteria() {
		super(null,null,null,FetchCriteriaType.UNARY_CRITERIA);
	}

	@Override
	public Criteria getCriteria(NView refNView, Query query, boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		// The caller's isNegate is not forwarded; the wrapped criteria always receives TRUE, while
		// isLeftExpr and the query context pass through unchanged. The left operand must be a
		// FetchCriteria.
		return getNegateCriteria(refNView, (FetchCriteria<?, ?>)getLeft(), query, isLeftExpr, criteriaContext, executionContext);
	}
	
	private Criteria getNegateCriteria(NView refNView, FetchCriteria<?, ?> fetchCriteria, Query qry, boolean isLeftExpr, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		return fetchCriteria.getCriteria(refNView, qry, isLeftExpr, Boolean.TRUE, criteriaContext, executionContext);
	}
	
}
