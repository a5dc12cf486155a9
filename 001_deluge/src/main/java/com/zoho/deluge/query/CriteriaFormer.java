/*
 * Converts a criteria expression, either a parse tree or a FetchCriteria object, into a tree of
 * criterion objects. Both getInstance overloads handle the one-sided shapes themselves: negation
 * wraps a recursively built inner criterion, and a lone boolean field becomes an IS_TRUE test.
 * Everything else goes to BinaryCriteriaFormer, whose AND/OR branch calls back here for each side.
 */
package com.zoho.deluge.query;

import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.workengine.parser.symbolTable.NView;

import org.antlr.runtime.tree.CommonTree;

public interface CriteriaFormer<T, V> {
	public T getleftOperand();
	public V getrightOperand();
	public CriteriaOperator getCriteriaOperator();
	/**
	 * A null tree gives null, which also becomes the operand when a negation node has no child.
	 */
	public static CriteriaFormer getInstance(NView refNView, CommonTree criteriaTree, CriteriaUtil.CriteriaContext criteriaContext, EvalExpression evlExpr) {
		if(criteriaTree==null) {
			return null;
		}
		// unwrap a type 8 wrapper node
		criteriaTree = criteriaTree.getType()==8 ? (CommonTree)criteriaTree.getChild(0) : criteriaTree;
		// 754: negated criteria
		if(criteriaTree.getType() == 754) {
			CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
			return new UnaryCriteriaFormer<>(getInstance(refNView, functionTree, criteriaContext, evlExpr), UnaryCriteriaOperator.NEGATE);
		}
		// bare reference id or single-child 191 node: boolean field criteria
		else if ((criteriaTree.getChildCount() == 0 && criteriaTree.getType() == 815) || (criteriaTree.getChildCount() == 1 && criteriaTree.getType() == 191)) {
			// The whole node becomes the field path; for example, a bare reference id 12 gives
			// [12L].
			FCIDContainer leftExpr = new FCIDContainer(criteriaTree);
			return new UnaryCriteriaFormer<>(leftExpr, UnaryCriteriaOperator.IS_TRUE);
		}
		return BinaryCriteriaFormer.getInstance(refNView, criteriaTree, criteriaContext, evlExpr);
	}
	
	public static CriteriaFormer getInstance(NView refNView, FetchCriteria<?, ?> criteria, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		if(criteria==null) {
			return null;
		}
		if(criteria.getFetchCriteriaType() == FetchCriteria.FetchCriteriaType.UNARY_CRITERIA) {
			// UNARY_CRITERIA always means negation, and the inner criterion is the left side,
			// built recursively.
			return new UnaryCriteriaFormer<>(getInstance(refNView, (FetchCriteria<?, ?>) criteria.getLeft(), criteriaContext, executionContext), UnaryCriteriaOperator.NEGATE);
		}
		else if(criteria.getFetchCriteriaType() == FetchCriteria.FetchCriteriaType.BOOLEAN_FIELD_CRITERIA) {
			// The left expression is the boolean field, and it is tested for true.
			FCIDContainer leftExpr = new FCIDContainer((DelugeExpression)criteria.getLeft());
			return new UnaryCriteriaFormer<>(leftExpr, UnaryCriteriaOperator.IS_TRUE);
		}
		return BinaryCriteriaFormer.getInstance(refNView, criteria, criteriaContext, executionContext);
	}
}
