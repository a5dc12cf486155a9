package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.query.Query;
import com.zoho.workengine.parser.symbolTable.NView;

public class LogicalCriteria <L,R> extends FetchCriteria <L,R>  {

	public LogicalCriteria(L left, R right, String operator) {
		super(left, right, operator, FetchCriteriaType.LOGICAL_CRITERIA);
	}
	
	protected LogicalCriteria() {
		super(null,null,null,FetchCriteriaType.LOGICAL_CRITERIA);
	}
	

	/**
	 * Both operands must be FetchCriteria and get the same isNegate, with isLeftExpr always TRUE.
	 * Only an exact "&&" joins them with and, or with or when isNegate is set.
	 * Any other operator uses or, or and when isNegate is set.
	 */
	@Override
	public Criteria getCriteria(NView refNView, Query query, boolean isLeftExpr, boolean isNegate,CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		Criteria leftCri  = ((FetchCriteria<?, ?>)getLeft()).getCriteria(refNView, query, Boolean.TRUE, isNegate, criteriaContext, executionContext);
		Criteria rightCri = ((FetchCriteria<?, ?>)getRight()).getCriteria(refNView, query, Boolean.TRUE, isNegate, criteriaContext, executionContext);
		
		Criteria cri ;
		if(getOperator().equals("&&") != isNegate)
			cri = leftCri.and(rightCri);
		else
			cri = leftCri.or(rightCri);
		
		return cri;
	}

}
