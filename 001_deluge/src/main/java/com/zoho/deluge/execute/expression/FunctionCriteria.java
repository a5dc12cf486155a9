/*
 * Turns a function-style fetch condition into a Criteria. The left side is a field or app-name
 * expression, the operator is a function name and the right side is an optional argument. The
 * argument is evaluated first, and the left side then picks one of two external builders. The
 * result is negated when the caller passes isNegate. Several checks in the field branch only log
 * and leave the result unchanged.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.List;
import java.util.logging.Level;

public class FunctionCriteria <L,R> extends FetchCriteria <L,R> {

	public FunctionCriteria(L left, R right, String operator) {
		super(left, right, operator, FetchCriteriaType.FUNCTION_CRITERIA);
	}
	
	protected FunctionCriteria() {
		super(null,null,null,FetchCriteriaType.FUNCTION_CRITERIA);
	}

	@Override
	public Criteria getCriteria(NView refNView, Query qry, boolean isLeftExpr, boolean isNegate, CriteriaUtil.CriteriaContext criteriaContext, ExecutionContext executionContext) {
		ExecutionReferencer reference = executionContext.getReference();
		String functionName = getOperator();
		DelugeExpression rightExpression = (DelugeExpression) getRight();
		// Stays null when there is no right operand, and the field branch then receives a null
		// argument.
		Object expressionVal = null;

		if(rightExpression != null) {
			expressionVal = rightExpression.evaluate(executionContext);
		}
		
		Criteria cri = null;
		FunctionExpression.FirstNodeExpression firstNodeExpression = null;
		// Only a FirstNodeExpression on the left can take the app-name branch; any other left
		// operand goes to the field branch.
		if(getLeft() instanceof FunctionExpression.FirstNodeExpression) {
			firstNodeExpression = (FunctionExpression.FirstNodeExpression) getLeft();
		}
		// For an app-name variable on the left, the criteria comes from getProperCriteria with the
		// operator mapped by QueryUtil; isNegate is applied to the result in both branches.
		if(firstNodeExpression != null && firstNodeExpression.isAppNameVar()) {
			// The column is built from the expression wrapped by the first node, not from the node
			// itself.
			Column columnObj = ExpressionUtil.constructColumnObj(qry, refNView, firstNodeExpression.getExpression(), Boolean.TRUE, criteriaContext, executionContext);
			cri = reference.getExternal().getProperCriteria(columnObj, expressionVal,QueryUtil.getCriteriaOperator(getOperator()));
			cri = isNegate ? cri.negate() : cri;
			LOGGER.log(Level.SEVERE, "::Criteria::appNameVar::flow::");
		} else {
			// The field's component drives the multi-select checks, the type-38 log and the
			// builder call below.
			NViewComponent nviewComponent = ExpressionUtil.getNViewComponent( (DelugeExpression) getLeft(),refNView);
			Column columnObj = ExpressionUtil.constructColumnObj(qry, refNView, (DelugeExpression) getLeft(), Boolean.TRUE, criteriaContext, executionContext);
			boolean caseSensitive = true;
			
			// Any exception thrown by these multi-select checks is logged at INFO, and criteria
			// building carries on.
			try {
				if(nviewComponent.isMultiSelectComponent() || nviewComponent.isMultiSelectUsersField()) {
					if(isNegate && functionName.equalsIgnoreCase("contains")) {
						LOGGER.log(Level.SEVERE,"::Criteria::MultiSelect::NOT CONTAINS::");
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO,"::Criteria::MultiSelect::Exception:::");
			}
			// Among string functions only startswith and endswith stay case-sensitive; contains,
			// for example, sets caseSensitive to false. Functions that are not string functions
			// keep the default true.
			if(DelugeFunctionUtil.isStringFunction(functionName)){  
				if(functionName.equalsIgnoreCase("startswith") || functionName.equalsIgnoreCase("endswith")) {
					caseSensitive = true;
				} else {
					caseSensitive = false;
				}
			}
			if(executionContext.getIsLoggerPurpose()) {
				LOGGER.log(Level.SEVERE, "::Criteria::MultiSelectDotMultiselect::Function::{0}::", functionName);
			}
			// The argument is converted here, so the list and null checks below and the builder
			// all see the converted value.
			expressionVal = ExpressionUtil.getFetchVal(expressionVal, reference);
			if (executionContext.isCpaCriteriaLimitationsEnabled()) {
                if (nviewComponent.isMultiSelectComponent() || nviewComponent.isMultiSelectUsersField()) {
                    // Example: with the limitation on, contains with a two-element list on a
                    // multi-select field reports file error 102 at the left operand's line. A
                    // one-element list passes this check.
                    if ((functionName.equalsIgnoreCase("contains")) && (expressionVal != null) && expressionVal instanceof List && (((List) expressionVal).size() > 1)) {
                        Long appID = (reference.getRunTimeApp() != null) ? reference.getRunTimeApp().getAppID() : null;
                        LOGGER.log(Level.SEVERE, "CONTAINS function is used with List of values :: size = {0} :: Value = {1,e}  :: FileID ={2} :: AppID = {3} :: CompID = {4} :: CompName ={5} ::", new Object[]{((List) expressionVal).size(), expressionVal, reference.getFileID(), appID, nviewComponent.getComponentID(), nviewComponent.getLinkName()});
                        ErrorConstants.fileError(102, "mswithContainsInFetchFieldCritRestr", "mswithContainsInFetchFieldCritRestr", new String[]{}, ((DelugeExpression) getLeft()).getLine());
                    }
                }
            }
			// A null argument is only logged per function name; the criteria is still built with
			// null.
			if(expressionVal == null){
				if(functionName.equalsIgnoreCase("startswith")){
					LOGGER.log(Level.SEVERE, "::: [CASE 2] :: FIELD.startsWith(null) :::");
				}else if (functionName.equalsIgnoreCase("endswith")) {
					LOGGER.log(Level.SEVERE, "::: [CASE 3] :: FIELD.endsWith(null) :::");
				}else if (functionName.equalsIgnoreCase("contains")) {
					LOGGER.log(Level.SEVERE, "::: [CASE 4] :: FIELD.contains(null) :::");
				}else if (functionName.equalsIgnoreCase("notContains")) {
					LOGGER.log(Level.SEVERE, "::: [CASE 5] :: FIELD.notContains(null) :::");
				}else if (functionName.equalsIgnoreCase("containsIgnoreCase")) {
					LOGGER.log(Level.SEVERE, "::: [CASE 6] :: FIELD.containsIgnorecase(null) :::");
				}
			}
			ExpressionUtil.displayLogs(functionName, nviewComponent.isMultiSelectComponent(), expressionVal);
			if(nviewComponent.getComponentType().intValue() == 38) {
				LOGGER.log(Level.SEVERE, "RECORD_STATUS FIELD USED IN FUNCTION CRITEIRIA :::: SCOPE ID - {0}", reference.getSystemProperties().getAdminZuID());
			}
			
			// The builder gets this object, so it can read the operator and operands itself, along
			// with the case flag, the converted argument and the column.
			cri = reference.getExternal().getFunctionCriteriaForFetchTask(qry, refNView, nviewComponent,this,caseSensitive,expressionVal,columnObj);
			cri = isNegate ? cri.negate() : cri;
		}
		return cri;
	}
}
