package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.workengine.parser.symbolTable.NView;

/**
 * This class represents a criteria with only a left side/constant expression.
 *
 * @param <L>   left side expression type
 * @param <R>   right side or value object
 */
public class BooleanFieldCriteria<L, R> extends FetchCriteria<L, R>{
    protected BooleanFieldCriteria(){}
    /**
     * Only the left expression is kept. The right side and value stay null.
     */
    public BooleanFieldCriteria(L left) {
    	super(left, null, null, FetchCriteria.FetchCriteriaType.BOOLEAN_FIELD_CRITERIA);
    }
        
    @Override
    public Criteria getCriteria(NView refNView, Query qry, boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext){
    	Column columnObj = ExpressionUtil.constructColumnObj(qry, refNView, (DelugeExpression) getLeft(), Boolean.TRUE, criteriaContext, executionContext);
    	// The column from the left expression is passed with the value 1, and the operator is
    	// derived from the expression's own text.
    	Criteria cri = executionContext.getReference().getExternal().getProperCriteria(columnObj, 1, QueryUtil.getCriteriaOperator(ExpressionUtil.getTextOfExpression((DelugeExpression) getLeft())));
       // Negation is applied to the finished criteria, not to the operator.
       return isNegate ? cri.negate() : cri;
    }
}
