package com.zoho.deluge.analyzer;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Walks Deluge expression and criteria trees, rewriting aggregate and
 * integration calls and recording variable references.
 */
public class ExpressionAnalyzer {

	private DelugeReferencer reference = null;
	private final static Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

	public ExpressionAnalyzer(DelugeReferencer reference) {
		this.reference = reference;
	}

	/**
	 * After unwrapping one type-8 node, the checks are not exclusive. Unlike analyzeCriteria, both
	 * operands of a two-child node are walked here.
	 */
	public void analyzeSimpleCriteria(CommonTree criteriaTree) {
		if (criteriaTree.getType() == 8) {
			criteriaTree = (CommonTree) criteriaTree.getChild(0);
		}
		if (criteriaTree.getType() == 29) {
			analyzeExpression(criteriaTree);
		}
		if (criteriaTree.getChildCount() == 0) {
			analyzeExpression(criteriaTree);
		}
		if (criteriaTree.getChildCount() == 1) {
			if (criteriaTree.getType() == 754) {
				analyzeExpression((CommonTree) criteriaTree.getChild(0));
			} else if (criteriaTree.getType() == 191) {
				analyzeExpression(criteriaTree);
			}
		}

		if (criteriaTree.getChildCount() == 2) {
			CommonTree leftExpr = (CommonTree) criteriaTree.getChild(0);
			CommonTree rightExpr = (CommonTree) criteriaTree.getChild(1);
			analyzeExpression(leftExpr);
			analyzeExpression(rightExpr);
		}
	}

	/**
	 * Analyzes the operands of a criteria tree, recursing through AND/OR
	 * combinations and parentheses.
	 */
	public void analyzeCriteria(CommonTree criteriaTree) {
		// A type-8 wrapper is unwrapped once before dispatch.
		criteriaTree = criteriaTree.getType() == 8 ? (CommonTree) criteriaTree.getChild(0) : criteriaTree;
		if (criteriaTree.getChildCount() == 2 && (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
			analyzeCriteria((CommonTree) criteriaTree.getChild(0));
			analyzeCriteria((CommonTree) criteriaTree.getChild(1));
		} else if (criteriaTree.getChildCount() == 2) {
			CommonTree leftExpr = (CommonTree) criteriaTree.getChild(0);
			CommonTree rightExpr = (CommonTree) criteriaTree.getChild(1);
			boolean isExist = false;
			// Only one operand is walked. The left side is walked when its type is neither 815 nor
			// 191; otherwise the right side is walked. isExist is always true after these first
			// two checks.
			if (leftExpr.getType() != 815 &&  leftExpr.getType() != 191) {
				analyzeExpression(leftExpr);
				isExist = true;
			}
			if (!isExist) {
				analyzeExpression(rightExpr);
				isExist = true;
			}
			if (!isExist) {
				analyzeExpression(leftExpr);
			}
		} else if (criteriaTree.getChildCount() == 1 && criteriaTree.getType() == 754) {
			analyzeCriteria((CommonTree) criteriaTree.getChild(0));
		} else {
			analyzeExpression(criteriaTree);
		}
	}

	/**
	 * Walks an expression tree, recording variable references and rewriting
	 * system fields, integration calls and aggregate functions.
	 */
	public void analyzeExpression(CommonTree expressionTree) {
		int exprType = expressionTree.getType();
		if (exprType == 191 || exprType == 28) {
			CommonTree fetchDet = null;
			String fetVarName = null;
			if (expressionTree.getChild(0) != null) {
				fetchDet = (CommonTree) expressionTree.getChild(0);
				fetVarName = fetchDet.getText();
			}
			// The name is compared ignoring case. The first child of fetchDet is assumed to exist.
			if (fetchDet != null && fetVarName.toUpperCase().equals("ZOHO".toUpperCase())) {
				String fetField = fetchDet.getChild(0).getText();
				String sysField = fetVarName + "." + fetField;
				if (ConstantsUtil.isZohoField(sysField)) {
					String systemProp = ConstantsUtil.getSystemConstForZohoConst(sysField.toUpperCase());
					CommonToken systemFieldToken = new CommonToken(49, "SYSTEMFIELD");
					systemFieldToken.setLine(fetchDet.getLine());
					CommonTree systemTree = new CommonTree(systemFieldToken);
					systemTree.addChild(new CommonTree(new CommonToken(810, systemProp)));
					// An optional second child is carried over to the new node.
					if (fetchDet.getChildCount() == 2) {
						systemTree.addChild(new CommonTree(new CommonToken(810, fetchDet.getChild(1).getText())));
					}
					CommonTree parentTree = (CommonTree) expressionTree.getParent();
					// The node is swapped out of its parent, so expressionTree is detached
					// afterwards and its children are not walked.
					parentTree.setChild(expressionTree.getChildIndex(), systemTree);
				} else { // IntegrationFunction
					// Example: fetch variable "x", field "y" and parent text "z" give "x.y.z". The
					// name is checked only after the system-field lookup fails.
					String funcName = sysField + "." + expressionTree.getParent().getText();
					if (FunctionsUtil.isIntegrationFunction(funcName)) {
						CommonTree funcNameTree = new CommonTree(new CommonToken(810, funcName));
						CommonTree parentTree = (CommonTree) expressionTree.getParent();
						if (parentTree.getFirstChildWithType(33) != null) {
							funcNameTree.addChild(parentTree.getFirstChildWithType(33));
						}
						// The whole call node is replaced in its own parent. Its type-33
						// arguments, if any, move under the new name node.
						parentTree.getParent().setChild(parentTree.getChildIndex(), funcNameTree);
					}
				}
			} else if (fetchDet != null) {
				int pathCnt = fetchDet.getChildCount();
				String subPathRef = "";
				for (int pathInd = 0; pathInd < pathCnt; pathInd++) {
					CommonTree pathTree = (CommonTree) fetchDet.getChild(pathInd);
					// A single non-815 segment returns from the whole analyzeExpression call.
					// Segments before it have already been recorded.
					if (pathTree.getType() != 815) {
						return;
					}
					// Long.valueOf throws NumberFormatException on non-numeric text.
					Long directPath = Long.valueOf(pathTree.getText());
					// -1 marks "no following numeric segment". Example for path 10,20,30: index 0
					// records direct (10, 20), index 1 records sub ("20", 30), index 2 records sub
					// ("30", 30).
					Long subPath = -1L;
					if (pathInd < pathCnt - 1) {
						CommonTree subPathTree = (CommonTree) fetchDet.getChild(pathInd + 1);
						if (subPathTree.getType() == 815) {
							subPath = Long.valueOf(subPathTree.getText());
						}
					}
					if (pathInd == 0) {
						getTreeStack().addDirectReferrals(fetVarName, directPath, subPath);
					} else {
						subPath = (subPath == -1) ? directPath : subPath;
						subPathRef = "" + directPath;
						getTreeStack().addSubReferrals(fetVarName, subPathRef, subPath);
					}
				}
			}
		} else if (exprType == 29 || exprType == 32) {
			analyzeFunction(expressionTree);
		} else if (exprType == 48 || exprType == 19) {
			CommonTree doStatement = (CommonTree) expressionTree.getFirstChildWithType(26);
			Long formID = Long.valueOf(doStatement.getChild(0).getText());
			NView refForm = null;
			try {
				// A failed lookup is logged at INFO and analysis goes on with refForm still null.
				refForm = reference.getSymbolTable().getNView(formID);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, ex.getMessage(), ex);
			}
			CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
			if (criteriaTree != null) {
				analyzeCriteria(criteriaTree);
			}
			CommonTree sortAndRangeTree = (CommonTree) expressionTree.getFirstChildWithType(39);
			if (sortAndRangeTree != null) {
				CommonTree rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
				if (rangeTree != null) {
					CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
					// A range must have a from part; the to part is optional.
					analyzeExpression((CommonTree) fromTree.getChild(0));
					CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
					if (toTree != null) {
						analyzeExpression((CommonTree) toTree.getChild(0));
					}
				}
			}
			// Only for type 48 under a type-749 parent whose first child is not 815. That first
			// child's text names the workflow variable that gets registered.
			if (expressionTree.getParent().getChild(0).getType() != 815 && expressionTree.getParent().getType() == 749 && exprType == 48) {
				Long fieldID = Long.valueOf(expressionTree.getChild(1).getText());
				String variableName = expressionTree.getParent().getChild(0).getText();
				// getChild returns null past the last child, so a missing third child means no
				// second reference component.
				boolean hasSecondRefComp = expressionTree.getChild(2) != null && expressionTree.getChild(2).getType() == 815;
				if (!hasSecondRefComp) {
					if (refForm.hasNViewComp(fieldID) && refForm.getNViewCompDetail(fieldID).getRefNView() != null) {
						NViewComponent nviewComp = refForm.getNViewCompDetail(fieldID);
						if (nviewComp.isLookup() || nviewComp.isSubForm()) {
							ValueInterface valObj = LocalValueObject.getInstance(nviewComp.getRefNView());
							valObj.setNViewComponent(nviewComp);
							getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
						}
					}
				}
			}
		
		} else if (exprType == 27) {
			analyzeAggregateRecord(expressionTree);
		} else if (exprType == 137) {
			CommonTree mapTree = (CommonTree) expressionTree.getChild(0);
			if (mapTree.getChildCount() == 1) {
				analyzeExpression((CommonTree) mapTree.getChild(0));
			}
		} else if (exprType == 12) {
			for (int keyInd = 0; keyInd < expressionTree.getChildCount(); keyInd++) {
				CommonTree keyValuePair = (CommonTree) expressionTree.getChild(keyInd);
				analyzeExpression((CommonTree) keyValuePair.getChild(0));
				analyzeExpression((CommonTree) keyValuePair.getChild(1));
			}
		} else if (exprType == 11) {
			for (int eleInd = 0; eleInd < expressionTree.getChildCount(); eleInd++) {
				analyzeExpression((CommonTree) expressionTree.getChild(eleInd));
			}
		} else if (exprType == 138) {
			CommonTree listTree = (CommonTree) expressionTree.getChild(1);
			if (listTree != null) {
				analyzeExpression(listTree);
			}
		} else if (exprType == 139) {
			CommonTree Arguments = (CommonTree) expressionTree.getChild(0);
			if (Arguments != null) {
				for (int i = 0; i < Arguments.getChildCount(); i++) {
					analyzeExpression((CommonTree) Arguments.getChild(i));
				}
			}
		} else if (exprType == 13) {
			CommonTree keyTree = (CommonTree) expressionTree.getChild(0);
			CommonTree valueTree = (CommonTree) expressionTree.getChild(1);
			analyzeExpression(keyTree);
			analyzeExpression(valueTree);
		} else if (exprType == 33) {
			CommonTree argumentsTree = (CommonTree) expressionTree.getChild(0);
			if (argumentsTree != null) {
				analyzeExpression(argumentsTree);
			}
		} else if (exprType == 174) {
			// The two children's texts are joined and replace this node with one token of the
			// second child's type, e.g. "-" and "5" become "-5".
			String val = expressionTree.getChild(0).getText() + expressionTree.getChild(1).getText();
			expressionTree.getParent().setChild(expressionTree.getChildIndex(), new CommonTree(new CommonToken(expressionTree.getChild(1).getType(), val)));
		} else if (expressionTree.getChildCount() == 0 && !ConstantsUtil.isConstant(exprType)) {
			addLocalReference(expressionTree.getText());
		} else if (expressionTree.getChildCount() == 1 && exprType == 754) {
			analyzeExpression((CommonTree) expressionTree.getChild(0));
		} else if(exprType == 25) {
			analyzeExpression((CommonTree) expressionTree.getChild(0));
		} else if (expressionTree.getChildCount() == 2) {
			// Depth is measured only at the outermost type-748 node, so nested 748 nodes do not
			// overwrite it while recursing.
			if(expressionTree.getType() == 748 && expressionTree.getParent().getType() != 748){
				int maxDepth = depthOfExpression(expressionTree, 1);
				getTreeStack().setMaxDepthOfExpression(maxDepth);	
			}
			analyzeExpression((CommonTree) expressionTree.getChild(0));
			analyzeExpression((CommonTree) expressionTree.getChild(1));
		}
	}
	
	/**
	 * Returns the deepest chain of nested type-748 nodes through either operand, counting from the
	 * given depth. Example: a 748 node whose left child is 748, whose right child is also 748,
	 * gives 3. Both children must exist.
	 */
	public static Integer depthOfExpression(CommonTree expressionTree , Integer depth) {
		CommonTree leftexpr = (CommonTree) expressionTree.getChild(0);
		CommonTree rightexpr = (CommonTree) expressionTree.getChild(1);
		if(leftexpr.getType() == 748) {
			int a = depthOfExpression(leftexpr, depth+1);
			depth = depth > a ? depth : a;
		}
		if(rightexpr.getType() == 748) {
			int a = depthOfExpression(rightexpr, depth+1);
			depth = depth > a ? depth : a;
		}
		return depth;
	}
	
	
	private void addLocalReference(String variableName) {
		if (!hasReference(variableName)) {
			getTreeStack().addLocalReference(variableName);
		}
	}

	public void analyzeAggregateRecord(CommonTree expressionTree) {
		expressionTree = (CommonTree) expressionTree.getChild(0);
		CommonTree doStatement = (CommonTree) expressionTree.getFirstChildWithType(26);
		// A numeric first DO child means only the criteria is walked. Any exception there is
		// logged at SEVERE and swallowed.
		if (doStatement.getChild(0).getType() == 815) {
			try {
				CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
				if (criteriaTree != null) {
					analyzeCriteria(criteriaTree);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception in analyzeAggregateRecord", ex);
			}
		} else {
			CommonTree argsTree = (CommonTree) expressionTree.getFirstChildWithType(33);
			String fetVarName = doStatement.getChild(0).getText();
			getTreeStack().addToAggregateUsedVars(fetVarName);
			if (argsTree != null) {
				// The first argument serves as both direct and sub path. Without arguments the
				// fetch variable is recorded as a local reference instead.
				Long formCompId = Long.valueOf(argsTree.getChild(0).getText());
				getTreeStack().addDirectReferrals(fetVarName, formCompId, formCompId, true);
			} else {
				getTreeStack().addLocalReference(fetVarName);
			}
		}

	}

	public void analyzeFunction(CommonTree expressionTree) {
		CommonTree functionTree = (CommonTree) expressionTree.getChild(0);
		if (functionTree.getFirstChildWithType(31) != null) {
			correctFunctionSign(functionTree);
		}
		String functionName = functionTree.getText();
		CommonTree appliedVar = (CommonTree) functionTree.getChild(0);
		// Both names are matched ignoring case and record -1 for both paths.
		if (functionName.equalsIgnoreCase("toMap".toLowerCase())|| functionName.equalsIgnoreCase("getFieldValue")) {
			Long defaultDirectPath = -1L;
			Long defaultSubPath = -1L;
			getTreeStack().addDirectReferrals(appliedVar.getText(), defaultDirectPath, defaultSubPath);
		}
		String completeFunctionName = FunctionsUtil.getCompleteFunctionName(functionTree);
		if (appliedVar != null) {
			appliedVar = appliedVar.getType() == 31 && appliedVar.getChildCount() > 0 ? (CommonTree) appliedVar.getChild(0) : appliedVar;
			// distinct and median are rewritten only when they have an argument list, and only
			// unless the applied variable is an empty type-31 node with exactly one argument.
			// Other aggregate functions are always rewritten.
			if (DelugeFunctionUtil.isAggregateFunction(functionName) && ((!functionName.toLowerCase().equals("distinct") && !functionName.toLowerCase().equals("median")) || (functionTree.getFirstChildWithType(33) != null
							&&  ( appliedVar.getType() != 31 || appliedVar.getChildCount() != 0 || functionTree.getFirstChildWithType(33).getChildCount() != 1 )))) {
				CommonTree appliedTree = (CommonTree) functionTree.getFirstChildWithType(33);
				CommonTree aggregateTree = new CommonTree(new CommonToken(27, "AGGREGATERECORD"));
				CommonTree aggregateFunc = new CommonTree(new CommonToken(678, functionName));
				CommonTree doTree = new CommonTree(new CommonToken(26, "DO"));
				// Digits-only text becomes a type-815 token, anything else a type-810 token.
				if (appliedVar.getText().matches("\\d+")) {
					doTree.addChild(new CommonTree(new CommonToken(815, appliedVar.getText())));
				} else {
					doTree.addChild(new CommonTree(new CommonToken(810, appliedVar.getText())));
				}
				aggregateFunc.addChild(doTree);
				if (appliedTree != null && appliedTree.getChildCount() > 0) {
					aggregateFunc.addChild(appliedTree);
				}
				// The index comes from the type-29 (or type-135) ancestor but is applied to
				// functionTree's grandparent. That ancestor must therefore be functionTree's
				// parent.
				CommonTree funcTree = (CommonTree) functionTree.getAncestor(29);
				if (funcTree == null) {
					funcTree = (CommonTree) functionTree.getAncestor(135);
				}
				int funcInd = funcTree.getChildIndex();
				aggregateTree.addChild(aggregateFunc);
				functionTree.getParent().getParent().setChild(funcInd, aggregateTree);
				// The new type-27 node is walked right away, so its criteria and fetch variable
				// are recorded through analyzeAggregateRecord.
				analyzeExpression(aggregateTree);
			} else if (FunctionsUtil.isIntegrationFunction(completeFunctionName)
					|| DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) || FunctionsUtil.isCypherFunction(completeFunctionName)
					|| (reference.getInvokeActionInterface() != null && reference.getInvokeActionInterface().isInvokeAction(completeFunctionName))) {
				// Only when the function node has a type-31 child is it replaced by a single name
				// node. The name node carries the type-33 arguments.
				CommonTree expressionFirstChild = (CommonTree) expressionTree.getChild(0);
				if (expressionFirstChild.getFirstChildWithType(31) != null) {
					CommonTree funcNameTree = new CommonTree(new CommonToken(810, completeFunctionName));
					if (expressionFirstChild.getFirstChildWithType(33) != null) {
						funcNameTree.addChild(expressionFirstChild.getFirstChildWithType(33));
					}
					expressionTree.setChild(expressionFirstChild.getChildIndex(), funcNameTree);
				}
			} else if (functionName.toUpperCase().equals("GETALL".toUpperCase())
					&& (appliedVar.getType() == 28 || appliedVar.getType() == 191)) {
				CommonTree fetchTree = (CommonTree) appliedVar.getChild(0);
				String fetVarName = fetchTree.getText();
				Long directPath = Long.valueOf(fetchTree.getChild(0).getText());
				Long subPath = directPath;
				// The sub path defaults to the direct path unless a second numeric segment
				// follows.
				if (fetchTree.getChild(1) != null && fetchTree.getChild(1).getType() == 815) {
					subPath = Long.valueOf(fetchTree.getChild(1).getText());
				}
				getTreeStack().addDirectReferrals(fetVarName, directPath, subPath, true);
			} else if (appliedVar.getText().equalsIgnoreCase("THIS")) {
				CommonTree variableTree = (CommonTree) functionTree.getChild(0).getChild(1).getChild(0);
				if (variableTree.getText().startsWith("variables")) {
					// "variables.g.v" gives group "g" and variable "v". Any other segment count
					// keeps "$default" and takes the last segment as the name.
					String[] data = variableTree.getText().split("\\.");
					String groupName = "$default";
					String variableName = data[data.length - 1];
					if (data.length == 3) {
						groupName = data[1];
					}
					SpecialVariableFactory variableFactory = reference.getSpecialVariableFactory();
					// A missing factory counts as a missing variable. The message key then depends
					// on whether the default group was used and whether the named group exists.
					if (variableFactory == null || !variableFactory.hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
						boolean isDefaultGroup = groupName.equals("$default");
						boolean isGroupExists = variableFactory!=null && variableFactory.hasGroup(groupName);
						String messageKey = isDefaultGroup ? "specialVariableNotExistsError"
								: (!isGroupExists) ? "specialVariableGroupNotExistsError"
										: "specialVariableGroupExistsAndVariableNotExistsError";
						throw ExecutionException.getInstance(139,
								"specialVariableFetchFailed", messageKey,
								new String[] { "Global Variable", variableName, groupName },
								variableTree.getLine());
					}
				}
			} else if (appliedVar.getType() != 31 && !FunctionsUtil.isCypherFunction(completeFunctionName) && !DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) && !FunctionsUtil.isIntegrationFunction(completeFunctionName)) {
				analyzeExpression(appliedVar);
			}
		}
		// Arguments are walked after every branch above, including the rewritten ones.
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		if (argumentsTree != null) {
			for (int argInd = 0; argInd < argumentsTree.getChildCount(); argInd++) {
				analyzeExpression((CommonTree) argumentsTree.getChild(argInd));
			}
		}

	}

}
