/*
 * Builds criterion objects for two-sided conditions, either from a parse tree or from a
 * FetchCriteria object. Each getInstance overload picks one of four shapes. AND/OR recurse through
 * CriteriaFormer.getInstance for both sides and become a LogicalCriteriaFormer. Date filters
 * become a FilterCriteriaFormer with an optional count, and function calls become a
 * FunctionCriteriaFormer. Anything else becomes a NormalCriteriaFormer. Field paths are flattened
 * by FCIDContainer, and right-hand values are evaluated at build time unless they name another
 * field of the view.
 */
package com.zoho.deluge.query;

import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;
import com.zoho.workengine.parser.symbolTable.NView;

import java.io.Serializable;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Holds a left operand, a right operand and an operator; the fields are set only by the
 * constructor.
 */
public class BinaryCriteriaFormer<T, V> implements CriteriaFormer<T, V>, Serializable{

	private static final Logger LOGGER = Logger.getLogger(BinaryCriteriaFormer.class.getName());
	private T leftOperand = null;
	private V rightOperand = null;
	private CriteriaOperator opr = null;
	
	protected BinaryCriteriaFormer() {
		
	}
	
	public BinaryCriteriaFormer(T leftExpr, V rightExpr, CriteriaOperator opr) {
		this.leftOperand = leftExpr;
		this.rightOperand = rightExpr;
		this.opr = opr;
	}

	@Override
	public T getleftOperand() {
		return leftOperand;
	}

	@Override
	public V getrightOperand() {
		return rightOperand;
	}

	@Override
	public CriteriaOperator getCriteriaOperator() {
		return opr;
	}

	/**
	 * Callers reach this through CriteriaFormer.getInstance after negation and boolean-field nodes
	 * are handled there. The AND/OR branch calls back into that method, so either side may hold
	 * any criterion shape.
	 */
	public static BinaryCriteriaFormer getInstance(NView refNView, CommonTree criteriaTree, CriteriaUtil.CriteriaContext criteriaContext, EvalExpression evlExpr) {
		// 752: OR criteria, 753: AND criteria
		if(criteriaTree.getType() == 752 || criteriaTree.getType() == 753) {
			LogicalCriteriaOperator opr;
			if(criteriaTree.getType() == 753) {
				opr = LogicalCriteriaOperator.LOGICALAND;
			}
			else {
				opr = LogicalCriteriaOperator.LOGICALOR;
			}
			CriteriaFormer leftCri = CriteriaFormer.getInstance(refNView, (CommonTree)criteriaTree.getChild(0), criteriaContext, evlExpr);
			CriteriaFormer rightCri = CriteriaFormer.getInstance(refNView, (CommonTree)criteriaTree.getChild(1), criteriaContext, evlExpr);
			return new LogicalCriteriaFormer(leftCri, rightCri, opr);
		}
		// date filter criteria with an optional count
		else if (criteriaTree.getType() == 140) {
			// Joins the first two children's text with a space. For example, "last" and "days"
			// give "last days", which FilterCriteriaOperator matches to LAST_DAYS. The word order
			// must match the enum strings, so days-ago filters need "ago days".
			String criteriaString = criteriaTree.getChild(0).getText()+" "+criteriaTree.getChild(1).getText();
			CommonTree argTree = (CommonTree)criteriaTree.getChild(2);
			CommonTree countTree = (CommonTree)argTree.getFirstChildWithType(141);
			// Without a type 141 child the count stays null. Otherwise its expression is evaluated
			// and parsed, so a value printing as 7 becomes 7L and non-numeric text throws
			// NumberFormatException.
			Long count = countTree==null?null:Long.parseLong(evlExpr.evaluateExpression((CommonTree)countTree.getChild(0)).toString()); 
			// Requires a type 17 child under the argument node; its first child is the field that
			// becomes the left operand.
			CommonTree fieldTree = (CommonTree)argTree.getFirstChildWithType(17).getChild(0);
			FCIDContainer leftExpr = new FCIDContainer(fieldTree);
			return new FilterCriteriaFormer(leftExpr, count, FilterCriteriaOperator.getInstance(criteriaString));
		}
		// function call criteria
		else if (criteriaTree.getType() == 29) {
			CommonTree functionTree = (CommonTree)criteriaTree.getChild(0);
			CommonTree appNameVar = (CommonTree)functionTree.getFirstChildWithType(31);
			CommonTree fieldTree = null;
			// A type 31 child, when present, holds the field as its first child; otherwise the
			// field is the function node's own first child.
			if (appNameVar != null) {
				fieldTree = (CommonTree)appNameVar.getChild(0);
			}
			else {
				fieldTree = (CommonTree)functionTree.getChild(0);
			}
			FCIDContainer leftExpr = new FCIDContainer(fieldTree);
			CommonTree argumentsTree = (CommonTree)functionTree.getFirstChildWithType(33);
			Object expressionVal = null;
			// The first argument, if any, is the compared value. With no arguments node the value
			// stays null but still goes through getFetchVal.
			if(argumentsTree!=null){
				expressionVal = evlExpr.evaluateExpression((CommonTree)argumentsTree.getChild(0));
			}
			expressionVal = evlExpr.getFetchVal(expressionVal);
			return new FunctionCriteriaFormer(leftExpr, expressionVal, FunctionCriteriaOperator.getInstance(functionTree.getText()));
		}
		else {
			CommonTree expression = (CommonTree) criteriaTree.getChild(1);
			Object expressionVal = null;
			// 815: reference id
			if (expression.getType()==815 && refNView.hasNViewComp(Long.valueOf(expression.getText()))) {
				expressionVal = new FCIDContainer((CommonTree) criteriaTree.getChild(1));
			} else if (expression.getType() == 815 && evlExpr.getReference().getRunTimeForm() != null) {
				expressionVal = evlExpr.getFieldValue(Long.valueOf(expression.getText()));
				expressionVal = evlExpr.getFetchVal(expressionVal);
			} else {
				// Any other expression is evaluated now, so the criterion carries its result
				// rather than the expression.
				expressionVal = evlExpr.evaluateExpression(expression);
				expressionVal = evlExpr.getFetchVal(expressionVal);
			}
			CommonTree fieldTree = (CommonTree)criteriaTree.getChild(0);
			FCIDContainer leftExpr = new FCIDContainer(fieldTree);
			return new NormalCriteriaFormer(leftExpr, expressionVal, NormalCriteriaOperator.getInstance(criteriaTree.getText()));
		}
	}
	
	/**
	 * Mirrors the tree overload for FetchCriteria objects, using the context's referencer in place
	 * of EvalExpression's helpers, with the same branch order.
	 */
	public static BinaryCriteriaFormer getInstance(NView refNView, FetchCriteria<?, ?> criteria, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		if(criteria.getFetchCriteriaType() == FetchCriteria.FetchCriteriaType.LOGICAL_CRITERIA) {
			// Only a string equal to LOGICALAND's criteria string gives AND; every other string,
			// unknown ones included, gives OR.
			LogicalCriteriaOperator opr = criteria.getOperator().equals(LogicalCriteriaOperator.LOGICALAND.getCriteriaString()) ? LogicalCriteriaOperator.LOGICALAND : LogicalCriteriaOperator.LOGICALOR;
			CriteriaFormer leftCri = CriteriaFormer.getInstance(refNView, (FetchCriteria<?, ?>) criteria.getLeft(), criteriaContext, executionContext);
			CriteriaFormer rightCri = CriteriaFormer.getInstance(refNView, (FetchCriteria<?, ?>) criteria.getRight(), criteriaContext, executionContext);
			return new LogicalCriteriaFormer(leftCri, rightCri, opr);
		}
		else if (criteria.getFetchCriteriaType() == FetchCriteria.FetchCriteriaType.FILTER_CRITERIA) {
			// A null right side means no count; otherwise the result is parsed as a long, throwing
			// NumberFormatException on non-numeric text.
			Long count = criteria.getRight() != null ? Long.parseLong(((DelugeExpression) criteria.getRight()).evaluate(executionContext).toString()) : null;
			FCIDContainer leftExpr = new FCIDContainer((DelugeExpression) criteria.getLeft());
			return new FilterCriteriaFormer(leftExpr, count, FilterCriteriaOperator.getInstance(criteria.getOperator()));
		}
		else if (criteria.getFetchCriteriaType() == FetchCriteria.FetchCriteriaType.FUNCTION_CRITERIA) {
			FCIDContainer leftExpr = new FCIDContainer((DelugeExpression) criteria.getLeft());
			Object expressionVal = criteria.getRight() != null ? ((DelugeExpression) criteria.getRight()).evaluate(executionContext) : null;
			expressionVal = ExpressionUtil.getFetchVal(expressionVal, referencer);
			return new FunctionCriteriaFormer(leftExpr, expressionVal, FunctionCriteriaOperator.getInstance(criteria.getOperator()));
		}
		else {
			Object expressionVal;
			// Same precedence as the tree path: a reference to a refNView component is kept as a
			// field path before any run-time value is read.
			if (criteria.getRight() instanceof ReferenceIDExpression && refNView.hasNViewComp(Long.valueOf(((ReferenceIDExpression)criteria.getRight()).getText()))) {
				expressionVal = new FCIDContainer((DelugeExpression) criteria.getRight());
			} else if (criteria.getRight() instanceof ReferenceIDExpression && referencer.getRunTimeForm() != null) {
				expressionVal = ExpressionUtil.getFieldValue(Long.valueOf(((ReferenceIDExpression)criteria.getRight()).getText()), referencer);
				expressionVal = ExpressionUtil.getFetchVal(expressionVal,referencer);
			} else {
				expressionVal = ((DelugeExpression) criteria.getRight()).evaluate(executionContext);
				expressionVal = ExpressionUtil.getFetchVal(expressionVal,referencer);
			}
			FCIDContainer leftExpr = new FCIDContainer((DelugeExpression) criteria.getLeft());
			return new NormalCriteriaFormer(leftExpr, expressionVal, NormalCriteriaOperator.getInstance(criteria.getOperator()));
		}
	}
}
