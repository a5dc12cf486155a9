package com.zoho.deluge.generator;

import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class ExpressionGenerator {
	private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
	
	private DelugeReferencer reference = null;

	MetaDataTemplate metaDataTemplate = null;

	public String getExpressionString(CommonTree expressionTree, String tabSpace,
			HashMap<String, Object> statementMap, boolean isExpression) {
		// Dispatch is on the lexer token type and the first match wins. Type 677 is handled here
		// only when it has children; a childless 677 node falls through to the leaf branch below.
		if (expressionTree.getType() == 29 || expressionTree.getType() == 135
				|| expressionTree.getType() == 32) {
			return getFunction((CommonTree) expressionTree.getChild(0), null, statementMap);
		} else if (expressionTree.getType() == 19) {
			return getCrDataObjectTask(expressionTree);
		} else if (expressionTree.getType() == 26) {
			return getSubFormCrTask(expressionTree);
		} else if (expressionTree.getType() == 139) {
			return getCollectionDeclare(expressionTree);
		} else if (expressionTree.getType() == 13) {
			return getKeyValPair(expressionTree);
		} else if (expressionTree.getType() == 690 || expressionTree.getType() == 11
				|| expressionTree.getType() == 138) {
			return getListDeclare(expressionTree);
		} else if (expressionTree.getType() == 48) {
			return getCrDataObjectFetchFieldTask(expressionTree);
		} else if (expressionTree.getType() == 137 || expressionTree.getType() == 12) {
			return getMapDeclare(expressionTree);
		} else if (expressionTree.getType() == 191 || expressionTree.getType() == 28) {
			return getFetchField(expressionTree);
		} else if (expressionTree.getType() == 49) {
			return getSystemField(expressionTree);
		} else if (expressionTree.getType() == 14) {
			return getInsertTask(expressionTree, tabSpace, statementMap);
		} else if (expressionTree.getType() == 225) {
			return getInvokeUrlTask(expressionTree, tabSpace, statementMap, isExpression);
		} else if (expressionTree.getType() == 226) {
			return getInvokeIntegTask(expressionTree, tabSpace);
		}else if (expressionTree.getType() == 310) {
			return getExecuteShellScriptTask(expressionTree, tabSpace, isExpression);
		}else if (expressionTree.getType() == 27
				|| (expressionTree.getType() == 677 && expressionTree.getChildCount() > 0)) {
			return getAggregateRecord(null, expressionTree);
		}else if (expressionTree.getType() == 87) {
			return getPageScriptLet(expressionTree);
		}else if (expressionTree.getType() == 233) {
			return getInvokeApiTask(expressionTree, tabSpace, statementMap, isExpression);
		}else if (expressionTree.getType() == 235) {
			return getZiaTask(expressionTree, tabSpace, statementMap, isExpression);
		}
		else if (expressionTree.getType() == 237) {
			return getTriggerAIAgent(expressionTree, tabSpace, statementMap, isExpression);
		}
		else if (expressionTree.getType() == 228) {
			return getFtpTask(expressionTree, tabSpace, statementMap, isExpression);
		}
		else if(expressionTree.getType()==31) {
			String returnString = expressionTree.getChild(0).getText();
			if (expressionTree.getFirstChildWithType(37) != null) {
				String exprString = expressionTree.getFirstChildWithType(37).getChild(0).getText();
				// The prefix test is case-sensitive against lowercase "variables". A qualifier
				// without a dot, or with another prefix, is appended to the first child text as
				// "child.qualifier".
				if(exprString.contains(".") && exprString.startsWith("VARIABLES".toLowerCase())) {
					String groupName = "$default";
					int variableIndex = 1;
					// For example, "variables.grp.count" gives group "grp" and name "count", while
					// "variables.count" keeps group "$default" and name "count".
					String[] data = exprString.split("\\.");
					if(data.length == 3) { // VARIABLES.GROUP.VARIABLE --> size is 3. VARIABLES.VARIABLE --> size is 2
						groupName = data[variableIndex];
						variableIndex++;
					}
					String variableName = data[variableIndex];
					// Only a first child of "THIS" (any case) selects THIS.VARIABLES; every other
					// text selects THISAPP.VARIABLES.
					String type = returnString.equalsIgnoreCase("THIS") ? "THIS.VARIABLES": "THISAPP.VARIABLES";
					if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(type, groupName, variableName)) {
						SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable(type, groupName, variableName);
						returnString = metaDataTemplate.getSpecialVariableTemplateStr(variable);
					}
				}
				else {
					returnString += "." + exprString;
				}
			}
			return returnString;
		}
		
		else if (expressionTree.getChildCount() <= 0) {
			
			String varType = "input";
			String exprStr = "";
			if (getNView() != null && getNView().hasNViewComp(expressionTree.getText()) && !getNView().getNViewCompDetail(expressionTree.getText()).isButtonComponent()) {
				exprStr = getFormCompID(expressionTree.getText()); 
			} else {
					if(getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable(varType, null, expressionTree.getText())) {
						SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable(varType, null, expressionTree.getText());
						return "ZC_INPUT." + metaDataTemplate.getSpecialVariableTemplateStr(variable);
					}
					getWfSymbolTable().setUsedVariable((expressionTree.getText()));
					exprStr = (expressionTree.getText());
				}

			return exprStr;
		}

		
			// The qualified name is built outward from the parent text. For example, parent "f",
			// namespace "ns" and app "a" give "a.ns.f".
			String completeFunctionName = expressionTree.getParent().getText();
			String Appname = expressionTree.getChild(0)!=null?expressionTree.getChild(0).getText():null;
			String NameSpace = expressionTree.getFirstChildWithType(37)!=null?expressionTree.getFirstChildWithType(37).getChild(0).getText():null;
			completeFunctionName = NameSpace!=null?NameSpace+"."+completeFunctionName:completeFunctionName;
			completeFunctionName = Appname!=null?Appname+"."+completeFunctionName:completeFunctionName;
		
		// When the name is an org function, nothing below runs and the method returns null.
		if(FunctionsUtil.isOrgFunction(completeFunctionName)){
			// nothing is generated for org functions here
		}else {
			
		// A binary node with an arithmetic operator is rendered here with bracket decisions. Any
		// other binary operator is rendered as a criteria string.
		if (expressionTree.getChildCount() == 2) {
			boolean isStringExpr = false, isDateCalcExpr = false;
			int operator = OperatorConstants.getOperatorForLexerType(expressionTree.getType());

			if (OperatorConstants.isArithmeticOperator(operator)) {
				String exprStr = "";
				if (expressionTree.getChild(0) != null) {
					String rootOpr = expressionTree.getText();
					String opr = expressionTree.getChild(0).getText();
					boolean isBracketNeeded;
					// Subtraction is left-associative, so "(a + b) - c" and "(a - b) - c" read the
					// same without brackets. A right operand does not get this exemption.
					if(rootOpr.equals("-") && (opr.equals("+") || opr.equals("-"))){
						isBracketNeeded = false;
					}
					else isBracketNeeded = DelugeSyntaxes
							.isBracketNeeded(rootOpr, opr);
					
					exprStr = getExpressionString((CommonTree) expressionTree.getChild(0));

					// If type validation throws, the error is logged and the bracket decision
					// reached so far is kept.
					try {
						Object exprDataType = ExpressionValidator.getInstance(reference).validateExpression((CommonTree) expressionTree.getChild(0));
						String dataType = exprDataType.toString();

						if (dataType != null) {
							if (dataType.equals("STRING") || dataType.equals("OBJECT")) {
								isStringExpr = true;
							} else if (dataType.equals("TIMESTAMP")) {
								isDateCalcExpr = true;
							}

							// a numeric left operand followed by a string right operand
							// gets bracketed for + and -
							if (dataType.equals("BIGINT") || dataType.equals("OBJECT") || dataType.equals("DECIMAL")) {
								// When there is no right child, dataType becomes null and the
								// bracket rule below is skipped.
								Object exprDataType1 = null;
								if(expressionTree.getChild(1) != null) {
									exprDataType1 = ExpressionValidator.getInstance(reference).validateExpression((CommonTree) expressionTree.getChild(1));
								}
								dataType = (expressionTree.getChild(1) != null ? exprDataType1.toString(): null);
								if (dataType != null && dataType.equals("STRING")
										&& (opr.equals("+") || opr.equals("-"))) {
									isBracketNeeded = true;
								}
							}
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error while getting the datatype", e);
					}
					// Bracketing is applied only after both type checks, because either check can
					// force it on.
					exprStr = encloseWithBracket(exprStr, isBracketNeeded);
				}
				exprStr = appendStringWithSpace(exprStr, expressionTree.getText());
				if (expressionTree.getChild(1) != null) {
					String opr = expressionTree.getChild(1).getText();
					boolean isBracketNeeded = DelugeSyntaxes.isBracketNeeded(expressionTree.getText(),
							expressionTree.getChild(1).getText());
					String rExprStr = getExpressionString((CommonTree)expressionTree.getChild(1));

					try {
						Object exprDataType = ExpressionValidator.getInstance(reference).validateExpression((CommonTree) expressionTree.getChild(1));
						String dataType = exprDataType.toString();
						// The test uses the left child's operator text, not the root's, as it does
						// on the left side.
						if (isStringExpr && dataType != null && !dataType.equals("STRING")
								&& (opr.equals("+") || opr.equals("-"))) {
							// a non-string right operand after a string gets bracketed
							isBracketNeeded = true;
						}

						// The date-calculation flag survives only when both operands are
						// TIMESTAMP. In that case the whole binary expression is wrapped in
						// brackets.
						isDateCalcExpr = (isDateCalcExpr && dataType.equals("TIMESTAMP"));
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error while getting the datatype", e);
					}
					rExprStr = encloseWithBracket(rExprStr, isBracketNeeded);
					exprStr = appendStringWithSpace(exprStr, rExprStr);
					exprStr = (isDateCalcExpr ? encloseWithBracket(exprStr, true) : exprStr);
				}
				return exprStr;
			} else {
				String criteriaStr = getCriteriaString(expressionTree);
				return criteriaStr;
			}
		}else if (expressionTree.getChildCount() == 1) {
			// A unary node of this type is bracketed only when its operand is itself a logical
			// operator.
			if (expressionTree.getType() == 754) {
				boolean isBracketNeeded = DelugeSyntaxes.isLogicalOpr(expressionTree.getChild(0).getText());
				String criteriaStr = getCriteriaString(expressionTree);
				criteriaStr = encloseWithBracket(criteriaStr, isBracketNeeded);
				return criteriaStr;
			}
		}
		}
		return null;
	}

	
/**
 * Every clause is optional, and a missing clause leaves its placeholder out of the map. The
 * content node of type 236 must be present. The operator ID is always looked up from the "zia"
 * integration, whatever clauses are given.
 */
private String getZiaTask(CommonTree ziaTaskTree, String tabSpace, HashMap<String, Object> statementMap,
			boolean isExpression) {
		CommonTree ziaContent = (CommonTree) ziaTaskTree.getFirstChildWithType(236);
		CommonTree messageTree = (CommonTree) ziaContent.getFirstChildWithType(635);
		CommonTree filesTree = (CommonTree) ziaContent.getFirstChildWithType(250);
		CommonTree contextTree = (CommonTree) ziaContent.getFirstChildWithType(313);
		CommonTree parameterTree = (CommonTree) ziaContent.getFirstChildWithType(315);
		CommonTree vendorTree = (CommonTree) ziaContent.getFirstChildWithType(314);
		CommonTree modelTree = (CommonTree) ziaContent.getFirstChildWithType(316);

		HashMap<String, Object> ziaTaskBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);

		if (messageTree != null) {
			ziaTaskBlockMap.put("<MESSAGE>",
					getExpressionString((CommonTree) messageTree.getChild(0)));
		}
		if (filesTree != null) {
			ziaTaskBlockMap.put("<FILES>", getExpressionString((CommonTree) filesTree.getChild(0)));
		}
		if (contextTree != null) {
			ziaTaskBlockMap.put("<CONTEXT>",
					getExpressionString((CommonTree) contextTree.getChild(0)));
		}
		if (parameterTree != null) {
			ziaTaskBlockMap.put("<PARAMETERS>",
					getExpressionString((CommonTree) parameterTree.getChild(0)));
		}
		if (vendorTree != null) {

			ziaTaskBlockMap.put("<VENDOR>",
					getExpressionString((CommonTree) vendorTree.getChild(0)));
		}
		if (modelTree != null) {

			ziaTaskBlockMap.put("<MODEL>", getExpressionString((CommonTree) modelTree.getChild(0)));
		}

		Long operatorId = InvokeAPIMetaDetails.getIntegration("zia").getInvokeAPIOperator();
		ziaTaskBlockMap.put("zia", getValueForId("zia", operatorId));

		ziaTaskBlockMap.put("isExpression", isExpression);

		String ziaSyntax = getTemplate().getZiaSyntax();
		return getTemplate().getSyntaxDef(ziaSyntax, ziaTaskBlockMap, statementMap);

	}

	/**
	 * Name, query, parameters and files are each optional. Each one that is present is rendered
	 * from its first child.
	 */
	private String getTriggerAIAgent(CommonTree triggerAIAgentTree, String tabSpace,
			HashMap<String, Object> statementMap, boolean isExpression) {

		CommonTree triggerAIAgentContent = (CommonTree) triggerAIAgentTree
				.getFirstChildWithType(238);
		CommonTree agentNameTree = (CommonTree) triggerAIAgentContent
				.getFirstChildWithType(317);
		CommonTree messageTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(318);
		CommonTree paramtersTree = (CommonTree) triggerAIAgentContent.getFirstChildWithType(242);
		CommonTree filesTree = (CommonTree) triggerAIAgentContent
				.getFirstChildWithType(250);

		HashMap<String, Object> triggerAIAgentBlockMap = putTaskMap("<ADDITIONAL_SPACE>",
				tabSpace);

		if (agentNameTree != null) {
			triggerAIAgentBlockMap.put("<NAME>", getExpressionString((CommonTree) agentNameTree.getChild(0)));
		}
		if (messageTree != null) {
			triggerAIAgentBlockMap.put("<QUERY>",
					getExpressionString((CommonTree) messageTree.getChild(0)));
		}
		if (paramtersTree != null) {
			triggerAIAgentBlockMap.put("<PARAMETERS>",
					getExpressionString((CommonTree) paramtersTree.getChild(0)));
		}
		if (filesTree != null) {
			triggerAIAgentBlockMap.put("<FILES>",
					getExpressionString((CommonTree) filesTree.getChild(0)));
		}

		triggerAIAgentBlockMap.put("isExpression", isExpression);

		String triggerAIAgentSyntax = getTemplate().getTriggerAIAgentSyntax();
		return getTemplate().getSyntaxDef(triggerAIAgentSyntax, triggerAIAgentBlockMap, statementMap);
	}

	/**
	 * The scriptlet is rendered from the first child's expression only.
	 */
	private String getPageScriptLet(CommonTree expressionTree) {
		HashMap<String, Object> exprDetail = new HashMap<>();
		String exprString = getExpressionString((CommonTree) expressionTree.getChild(0));
		exprDetail.put("<EXPRESSION>", exprString);
		return getTemplate().getSyntaxDef(getTemplate().getPageScriptLet(), exprDetail);
	}

	/**
	 * This never returns normally; it always throws.
	 */
	private void fileError(String message, String[] args, int lineNo) throws PopulateException {
		throw new PopulateException(message, args, lineNo);
	}

	/**
	 * Each call gets a new, empty statement map, so nothing is shared between calls.
	 */
	public String getFunction(CommonTree functionTree, String variableName) {
		return getFunction(functionTree, variableName, new HashMap<String, Object>());
	}

}
