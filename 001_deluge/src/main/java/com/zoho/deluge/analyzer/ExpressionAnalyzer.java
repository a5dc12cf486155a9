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
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.statements.AssignmentStatement;
import com.zoho.deluge.statements.ClientAssignmentStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.v1.statements.SelectStatement;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.ClientTask;
import com.zoho.deluge.statements.UpdateStatement;
import java.util.List;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.statements.RecoverStatement;
import com.zoho.deluge.statements.ShareTask;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;
import com.zoho.deluge.statements.RecordIterator;
import java.util.HashMap;
import java.util.Iterator;
import com.zoho.deluge.statements.ExecuteShellScriptTask;
import com.zoho.deluge.statements.InvokeApiTask;
import com.zoho.deluge.statements.InvokeIntegrationTask;
import com.zoho.deluge.statements.InvokeUrlTask;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.deluge.statements.BlockStatement;
import com.zoho.deluge.statements.InsertStatement;
import com.zoho.deluge.statements.ListIterator;
import com.zoho.deluge.execute.expression.CriteriaExpression;
import com.zoho.deluge.statements.ElseIFStatement;
import com.zoho.deluge.statements.ElseStatement;
import com.zoho.deluge.statements.IFStatement;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.statements.CommentStatement;
import com.zoho.deluge.statements.FtpTask;
import com.zoho.deluge.statements.TriggerAIAgent;
import com.zoho.deluge.statements.ZiaTask;
import com.zoho.deluge.v1.statements.UpdateMultiColumnStatement;

/**
 * Walks Deluge expression and criteria trees, rewriting aggregate and
 * integration calls and recording variable references.
 */
public class ExpressionAnalyzer {

	/**
	 * Every analysis path dereferences this, so it must be set before any public method runs.
	 *
	 * Null until assigned; the select, recover and function-param paths dereference it, so it must
	 * be set before they run.
	 *
	 * Passed to every tree-to-expression conversion in this class.
	 *
	 * This starts null. It is used by every conversion and by the symbol-table lookup, so it must
	 * be in place before a ForExpr method or an update with a numeric form id runs.
	 */
	private DelugeReferencer reference = null;
	private final static Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

	/**
	 * The referencer supplies the symbol table, the current form, the system properties and the
	 * shared referral store; getTreeStack and getWfAnalyzer both go through it, so every method
	 * that records referrals needs a non-null referencer.
	 */
	public ExpressionAnalyzer(DelugeReferencer reference) {
		this.reference = reference;
	}

	/**
	 * Analyzes one condition of an if or else-if without descending into combined conditions, so
	 * nested criteria are handled only as far as the single-level checks below reach.
	 */
	public void analyzeSimpleCriteria(CommonTree criteriaTree) {
		// A type 8 node only wraps the real condition, so it is replaced by its first child and
		// every later test looks at that child.
		if (criteriaTree.getType() == 8) {
			criteriaTree = (CommonTree) criteriaTree.getChild(0);
		}
		// These checks are separate ifs, not an else-if chain: a type 29 node with two children is
		// passed whole to analyzeExpression here and then, child by child, again in the two-child
		// step below.
		if (criteriaTree.getType() == 29) {
			analyzeExpression(criteriaTree);
		}
		// A leaf, such as a bare variable, is analyzed as itself so that analyzeExpression can
		// record it as a local reference.
		if (criteriaTree.getChildCount() == 0) {
			analyzeExpression(criteriaTree);
		}
		// With exactly one child only two types are handled: type 754 passes its child on, type
		// 191 is analyzed whole so its fetch path is recorded; any other single-child node records
		// nothing here.
		if (criteriaTree.getChildCount() == 1) {
			if (criteriaTree.getType() == 754) {
				analyzeExpression((CommonTree) criteriaTree.getChild(0));
			} else if (criteriaTree.getType() == 191) {
				analyzeExpression(criteriaTree);
			}
		}

		// For a binary comparison both sides are analyzed, left first; unlike analyzeCriteria,
		// both operands are visited here whatever their types.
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
		// A type 8 wrapper is unwrapped first, so callers may pass either the wrapper or the
		// condition itself.
		criteriaTree = criteriaTree.getType() == 8 ? (CommonTree) criteriaTree.getChild(0) : criteriaTree;
		// The children of a two-child type 752 or 753 node are themselves criteria, so recursion
		// continues through analyzeCriteria instead of analyzeExpression.
		if (criteriaTree.getChildCount() == 2 && (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
			analyzeCriteria((CommonTree) criteriaTree.getChild(0));
			analyzeCriteria((CommonTree) criteriaTree.getChild(1));
		} else if (criteriaTree.getChildCount() == 2) {
			CommonTree leftExpr = (CommonTree) criteriaTree.getChild(0);
			CommonTree rightExpr = (CommonTree) criteriaTree.getChild(1);
			boolean isExist = false;
			// isExist is set as soon as the left side is analyzed, which is what keeps the right
			// side from being visited in the same pass.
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
			// Anything else, such as a leaf or a function call standing alone as a condition,
			// falls through to plain expression analysis.
			analyzeExpression(criteriaTree);
		}
	}

	/**
	 * Walks an expression tree, recording variable references and rewriting
	 * system fields, integration calls and aggregate functions.
	 */
	public void analyzeExpression(CommonTree expressionTree) {
		// Dispatches on the node type; several branches replace the node in its parent, so after
		// this call callers reread the child from the parent instead of trusting their old
		// reference.
		int exprType = expressionTree.getType();
		// Types 191 and 28 are field fetches: the first child carries the variable name and its
		// own children carry the path of numeric ids that follows it.
		if (exprType == 191 || exprType == 28) {
			CommonTree fetchDet = null;
			String fetVarName = null;
			// A fetch node without children leaves fetchDet null, and nothing is recorded for it.
			if (expressionTree.getChild(0) != null) {
				fetchDet = (CommonTree) expressionTree.getChild(0);
				fetVarName = fetchDet.getText();
			}
			// When the variable name equals the fixed prefix literal compared here, ignoring case,
			// the path is treated as a system field or an integration call rather than a record
			// path; a null first child skips this test because of the fetchDet check.
			if (fetchDet != null && fetVarName.toUpperCase().equals("ZOHO".toUpperCase())) {
				// Only the first path element is used for the dotted name; for example a variable
				// X with first child Y gives X.Y, which ConstantsUtil checks against its list of
				// known fields.
				String fetField = fetchDet.getChild(0).getText();
				String sysField = fetVarName + "." + fetField;
				if (ConstantsUtil.isZohoField(sysField)) {
					String systemProp = ConstantsUtil.getSystemConstForZohoConst(sysField.toUpperCase());
					// A new type 49 SYSTEMFIELD node is built with the mapped system property as
					// first child and, when the fetch has a second path element, that element as
					// second child; the original line number is copied onto the new token.
					CommonToken systemFieldToken = new CommonToken(49, "SYSTEMFIELD");
					systemFieldToken.setLine(fetchDet.getLine());
					CommonTree systemTree = new CommonTree(systemFieldToken);
					systemTree.addChild(new CommonTree(new CommonToken(810, systemProp)));
					if (fetchDet.getChildCount() == 2) {
						systemTree.addChild(new CommonTree(new CommonToken(810, fetchDet.getChild(1).getText())));
					}
					// The replacement happens in the parent at this node's index, so the fetch
					// node itself becomes detached and the caller must reread the parent's child.
					CommonTree parentTree = (CommonTree) expressionTree.getParent();
					parentTree.setChild(expressionTree.getChildIndex(), systemTree);
				} else { // IntegrationFunction
					// For a non-system name the parent node's text, the function name when this
					// fetch is a function's first child, is appended; for example X.Y with
					// function f gives X.Y.f, which is then looked up as an integration function.
					String funcName = sysField + "." + expressionTree.getParent().getText();
					if (FunctionsUtil.isIntegrationFunction(funcName)) {
						CommonTree funcNameTree = new CommonTree(new CommonToken(810, funcName));
						CommonTree parentTree = (CommonTree) expressionTree.getParent();
						// The call's type 33 argument list, if any, is moved under a new type 810
						// node named with the full function name, and that node takes the function
						// node's place in the grandparent, dropping the fetch part.
						if (parentTree.getFirstChildWithType(33) != null) {
							funcNameTree.addChild(parentTree.getFirstChildWithType(33));
						}
						parentTree.getParent().setChild(parentTree.getChildIndex(), funcNameTree);
					}
				}
			} else if (fetchDet != null) {
				// For an ordinary variable each path element must be a type 815 node; the first
				// element of another type ends the analysis with a return, and the referrals
				// already recorded for earlier elements stay.
				int pathCnt = fetchDet.getChildCount();
				String subPathRef = "";
				for (int pathInd = 0; pathInd < pathCnt; pathInd++) {
					CommonTree pathTree = (CommonTree) fetchDet.getChild(pathInd);
					if (pathTree.getType() != 815) {
						return;
					}
					// Each element is paired with the next element as its sub path when that next
					// element is numeric, otherwise with -1.
					Long directPath = Long.valueOf(pathTree.getText());
					Long subPath = -1L;
					if (pathInd < pathCnt - 1) {
						CommonTree subPathTree = (CommonTree) fetchDet.getChild(pathInd + 1);
						if (subPathTree.getType() == 815) {
							subPath = Long.valueOf(subPathTree.getText());
						}
					}
					// The first element becomes a direct referral of the variable; later elements
					// become sub referrals keyed by their own id, with a missing sub path replaced
					// by that id. Example: path 10, 20, 30 records direct (10, 20), then sub "20"
					// to 30, then sub "30" to 30.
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
			// Function calls are handed to analyzeFunction, which may rewrite the call node in
			// place into an aggregate or integration form.
			analyzeFunction(expressionTree);
		} else if (exprType == 48 || exprType == 19) {
			// Types 48 and 19 read a form: the type 26 DO child holds the form id as its first
			// child, and that id is resolved through the symbol table.
			CommonTree doStatement = (CommonTree) expressionTree.getFirstChildWithType(26);
			Long formID = Long.valueOf(doStatement.getChild(0).getText());
			NView refForm = null;
			// A failing lookup is only logged at INFO level; refForm then stays null and the
			// lookup-variable step further down is skipped, while criteria and range are still
			// analyzed.
			try {
				refForm = reference.getSymbolTable().getNView(formID);
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, ex.getMessage(), ex);
			}
			// The criteria are analyzed first, then the range bounds (a required from part and an
			// optional to part) so variables used in them are recorded; the sort part is not
			// visited.
			CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
			if (criteriaTree != null) {
				analyzeCriteria(criteriaTree);
			}
			// The sort-and-range node is optional; without it, or without a type 41 range inside
			// it, no bound expressions exist to analyze.
			CommonTree sortAndRangeTree = (CommonTree) expressionTree.getFirstChildWithType(39);
			if (sortAndRangeTree != null) {
				CommonTree rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
				if (rangeTree != null) {
					CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
					analyzeExpression((CommonTree) fromTree.getChild(0));
					CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
					if (toTree != null) {
						analyzeExpression((CommonTree) toTree.getChild(0));
					}
				}
			}
			// Only a type 48 read that is the value of a type 749 parent whose first child is not
			// numeric is treated as a variable assignment; the parent's first child is the
			// assigned variable and this node's child 1 a field id.
			if (expressionTree.getParent().getChild(0).getType() != 815 && expressionTree.getParent().getType() == 749 && exprType == 48) {
				Long fieldID = Long.valueOf(expressionTree.getChild(1).getText());
				String variableName = expressionTree.getParent().getChild(0).getText();
				// The variable is registered only when no numeric second component follows the
				// field id, and only for a lookup or subform field with a referenced form, so that
				// iterateReferrals can later find the referenced form for that variable on the
				// workflow stack.
				boolean hasSecondRefComp = expressionTree.getChild(2) != null && expressionTree.getChild(2).getType() == 815;
				if (!hasSecondRefComp) {
					if (refForm != null && refForm.hasNViewComp(fieldID) && refForm.getNViewCompDetail(fieldID).getRefNView() != null) {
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
			// Aggregate record nodes, including the ones analyzeFunction builds from aggregate
			// calls, record their source in analyzeAggregateRecord.
			analyzeAggregateRecord(expressionTree);
		} else if (exprType == 137) {
			// Type 137 only looks inside its first child, and only when that child has exactly one
			// child; with zero or several children nothing is recorded.
			CommonTree mapTree = (CommonTree) expressionTree.getChild(0);
			if (mapTree.getChildCount() == 1) {
				analyzeExpression((CommonTree) mapTree.getChild(0));
			}
		} else if (exprType == 12) {
			// Type 12 children are key-value pairs; both the key and the value of each pair are
			// analyzed, so a variable used as a key is recorded too.
			for (int keyInd = 0; keyInd < expressionTree.getChildCount(); keyInd++) {
				CommonTree keyValuePair = (CommonTree) expressionTree.getChild(keyInd);
				analyzeExpression((CommonTree) keyValuePair.getChild(0));
				analyzeExpression((CommonTree) keyValuePair.getChild(1));
			}
		} else if (exprType == 11) {
			// Every element of a type 11 node is analyzed in order.
			for (int eleInd = 0; eleInd < expressionTree.getChildCount(); eleInd++) {
				analyzeExpression((CommonTree) expressionTree.getChild(eleInd));
			}
		} else if (exprType == 138) {
			// For type 138 only child 1 is analyzed, and only when it exists.
			CommonTree listTree = (CommonTree) expressionTree.getChild(1);
			if (listTree != null) {
				analyzeExpression(listTree);
			}
		} else if (exprType == 139) {
			// Each child of the first child is analyzed as an argument; a node without children
			// records nothing.
			CommonTree Arguments = (CommonTree) expressionTree.getChild(0);
			if (Arguments != null) {
				for (int i = 0; i < Arguments.getChildCount(); i++) {
					analyzeExpression((CommonTree) Arguments.getChild(i));
				}
			}
		} else if (exprType == 13) {
			// Both the key and the value child of a type 13 node are analyzed.
			CommonTree keyTree = (CommonTree) expressionTree.getChild(0);
			CommonTree valueTree = (CommonTree) expressionTree.getChild(1);
			analyzeExpression(keyTree);
			analyzeExpression(valueTree);
		} else if (exprType == 33) {
			// Only the first child of a type 33 node is analyzed here; analyzeFunction walks the
			// full argument list itself.
			CommonTree argumentsTree = (CommonTree) expressionTree.getChild(0);
			if (argumentsTree != null) {
				analyzeExpression(argumentsTree);
			}
		} else if (exprType == 174) {
			// Type 174 nodes are folded into one leaf: the texts of both children are concatenated
			// and the leaf takes the second child's token type; for example children with texts P
			// and Q become a single leaf PQ with Q's type.
			String val = expressionTree.getChild(0).getText() + expressionTree.getChild(1).getText();
			expressionTree.getParent().setChild(expressionTree.getChildIndex(), new CommonTree(new CommonToken(expressionTree.getChild(1).getType(), val)));
		} else if (expressionTree.getChildCount() == 0 && !ConstantsUtil.isConstant(exprType)) {
			// A leaf that ConstantsUtil does not classify as a constant is taken to be a variable
			// name and recorded as a local reference, unless it is one already.
			addLocalReference(expressionTree.getText());
		} else if (expressionTree.getChildCount() == 1 && exprType == 754) {
			// A single-child type 754 node is unwrapped so the inner expression is analyzed.
			analyzeExpression((CommonTree) expressionTree.getChild(0));
		} else if(exprType == 25) {
			// Type 25 nodes are analyzed through their first child only.
			analyzeExpression((CommonTree) expressionTree.getChild(0));
		} else if (expressionTree.getChildCount() == 2) {
			// For a chain of type 748 nodes the depth is measured only at the topmost one, the one
			// whose parent is not type 748, so each chain is measured once from its root.
			if(expressionTree.getType() == 748 && expressionTree.getParent().getType() != 748){
				int maxDepth = depthOfExpression(expressionTree, 1);
				getTreeStack().setMaxDepthOfExpression(maxDepth);	
			}
			// Any other binary node has both children analyzed, left first.
			analyzeExpression((CommonTree) expressionTree.getChild(0));
			analyzeExpression((CommonTree) expressionTree.getChild(1));
		}
	}
	
	/**
	 * Returns how deeply type 748 nodes nest below this one, counting this node as the given
	 * depth; the node must have two children. Example: called with 1 on a 748 whose left child is
	 * a 748 whose right child is a 748, the innermost call returns 3, the middle call keeps max(2,
	 * 3) = 3 and the root keeps max(1, 3) = 3.
	 */
	public static Integer depthOfExpression(CommonTree expressionTree , Integer depth) {
		CommonTree leftexpr = (CommonTree) expressionTree.getChild(0);
		CommonTree rightexpr = (CommonTree) expressionTree.getChild(1);
		// start keeps the incoming level while depth is reused as the running maximum, so the
		// right child is explored at the same level as the left one, not one deeper.
		int start = depth;
		if(leftexpr.getType() == 748) {
			int a = depthOfExpression(leftexpr, start+1);
			depth = depth > a ? depth : a;
		}
		if(rightexpr.getType() == 748) {
			int a = depthOfExpression(rightexpr, start+1);
			depth = depth > a ? depth : a;
		}
		return depth;
	}
	
	
	/**
	 * Checks the local reference set first so a name that is already recorded is not added again.
	 */
	private void addLocalReference(String variableName) {
		if (!hasReference(variableName)) {
			getTreeStack().addLocalReference(variableName);
		}
	}

	/**
	 * Receives the type 27 wrapper and works on its child, the aggregate function node whose type
	 * 26 DO child names the data source.
	 */
	public void analyzeAggregateRecord(CommonTree expressionTree) {
		expressionTree = (CommonTree) expressionTree.getChild(0);
		CommonTree doStatement = (CommonTree) expressionTree.getFirstChildWithType(26);
		// A numeric DO child is a form id: only its criteria are analyzed, and any exception from
		// that is logged as severe and swallowed so the surrounding analysis continues.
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
			// Otherwise the DO child is a variable name, and the variable is added to the
			// aggregate-used set before its referral is recorded.
			CommonTree argsTree = (CommonTree) expressionTree.getFirstChildWithType(33);
			String fetVarName = doStatement.getChild(0).getText();
			getTreeStack().addToAggregateUsedVars(fetVarName);
			// With an argument list, the first argument's text must be a numeric id, which becomes
			// both direct and sub path of a referral flagged true; without arguments the variable
			// counts as a plain local reference.
			if (argsTree != null) {
				Long formCompId = Long.valueOf(argsTree.getChild(0).getText());
				getTreeStack().addDirectReferrals(fetVarName, formCompId, formCompId, true);
			} else {
				getTreeStack().addLocalReference(fetVarName);
			}
		}

	}

	/**
	 * Expects a call node whose first child is the function node: that node's text is the function
	 * name, its first child is appliedVar and an optional type 33 child is the argument list. The
	 * first matching case below decides how the call is treated, and the arguments are analyzed
	 * afterwards in every case.
	 */
	public void analyzeFunction(CommonTree expressionTree) {
		CommonTree functionTree = (CommonTree) expressionTree.getChild(0);
		// When a type 31 child is present, correctFunctionSign first rewrites the function node's
		// first child, so appliedVar below is read from the normalized shape.
		if (functionTree.getFirstChildWithType(31) != null) {
			correctFunctionSign(functionTree);
		}
		String functionName = functionTree.getText();
		CommonTree appliedVar = (CommonTree) functionTree.getChild(0);
		// For toMap and getFieldValue, matched ignoring case, the first child is given a direct
		// referral with both paths set to -1 before any other handling.
		if (functionName.equalsIgnoreCase("toMap".toLowerCase())|| functionName.equalsIgnoreCase("getFieldValue")) {
			Long defaultDirectPath = -1L;
			Long defaultSubPath = -1L;
			getTreeStack().addDirectReferrals(appliedVar.getText(), defaultDirectPath, defaultSubPath);
		}
		// The complete name, built by FunctionsUtil from the function node, is the key used for
		// the integration, packaged, cipher and invoke-action lookups below.
		String completeFunctionName = FunctionsUtil.getCompleteFunctionName(functionTree);
		if (appliedVar != null) {
			// A type 31 wrapper with children is replaced by its first child, so a call on a
			// wrapped value is classified by the wrapped node.
			appliedVar = appliedVar.getType() == 31 && appliedVar.getChildCount() > 0 ? (CommonTree) appliedVar.getChild(0) : appliedVar;
			// Aggregate functions are rewritten into a type 27 AGGREGATERECORD subtree. distinct
			// and median qualify only when an argument list exists and it is not the case that
			// appliedVar is an empty type 31 node and the list has exactly one argument; every
			// other aggregate name qualifies directly.
			if (DelugeFunctionUtil.isAggregateFunction(functionName) && ((!functionName.toLowerCase().equals("distinct") && !functionName.toLowerCase().equals("median")) || (functionTree.getFirstChildWithType(33) != null
							&&  ( appliedVar.getType() != 31 || appliedVar.getChildCount() != 0 || functionTree.getFirstChildWithType(33).getChildCount() != 1 )))) {
				CommonTree appliedTree = (CommonTree) functionTree.getFirstChildWithType(33);
				CommonTree aggregateTree = new CommonTree(new CommonToken(27, "AGGREGATERECORD"));
				CommonTree aggregateFunc = new CommonTree(new CommonToken(678, functionName));
				CommonTree doTree = new CommonTree(new CommonToken(26, "DO"));
				// A digits-only applied value becomes a type 815 DO child and anything else a type
				// 810 DO child, which later steers analyzeAggregateRecord to its form path or its
				// variable path; for example 1234 gives 815 and rows gives 810.
				if (appliedVar.getText().matches("\\d+")) {
					doTree.addChild(new CommonTree(new CommonToken(815, appliedVar.getText())));
				} else {
					doTree.addChild(new CommonTree(new CommonToken(810, appliedVar.getText())));
				}
				aggregateFunc.addChild(doTree);
				// The argument list is attached to the aggregate node only when it has at least
				// one argument.
				if (appliedTree != null && appliedTree.getChildCount() > 0) {
					aggregateFunc.addChild(appliedTree);
				}
				// The node replaced is the nearest type 29 ancestor, or else the nearest type 135
				// one; its index is applied to the function node's grandparent, so that ancestor
				// must be the grandparent for the right child to be replaced.
				CommonTree funcTree = (CommonTree) functionTree.getAncestor(29);
				if (funcTree == null) {
					funcTree = (CommonTree) functionTree.getAncestor(135);
				}
				int funcInd = funcTree.getChildIndex();
				aggregateTree.addChild(aggregateFunc);
				functionTree.getParent().getParent().setChild(funcInd, aggregateTree);
				// The new subtree is analyzed at once, which records the aggregate's source
				// variable or form criteria through analyzeAggregateRecord.
				analyzeExpression(aggregateTree);
			} else if (FunctionsUtil.isIntegrationFunction(completeFunctionName)
					|| DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) || FunctionsUtil.isCypherFunction(completeFunctionName)
					|| (reference.getInvokeActionInterface() != null && reference.getInvokeActionInterface().isInvokeAction(completeFunctionName))) {
				// Integration, packaged, cipher and invoke-action calls have their function node
				// replaced by a type 810 node carrying the complete name and the argument list;
				// the invoke-action test is skipped when the referencer has no invoke-action
				// interface.
				CommonTree expressionFirstChild = (CommonTree) expressionTree.getChild(0);
				// The rewrite only happens while the function node still has a type 31 child;
				// otherwise the call is left as it is and only its arguments are analyzed below.
				if (expressionFirstChild.getFirstChildWithType(31) != null) {
					CommonTree funcNameTree = new CommonTree(new CommonToken(810, completeFunctionName));
					if (expressionFirstChild.getFirstChildWithType(33) != null) {
						funcNameTree.addChild(expressionFirstChild.getFirstChildWithType(33));
					}
					expressionTree.setChild(expressionFirstChild.getChildIndex(), funcNameTree);
				}
			} else if (functionName.toUpperCase().equals("GETALL".toUpperCase())
					&& (appliedVar.getType() == 28 || appliedVar.getType() == 191)) {
				// getAll on a fetch node records the fetch variable's first id as a direct
				// referral flagged true; the sub path is the second child's id when that child is
				// numeric, otherwise the same id, so children 10 and 20 give (10, 20) and a lone
				// 10 gives (10, 10).
				CommonTree fetchTree = (CommonTree) appliedVar.getChild(0);
				String fetVarName = fetchTree.getText();
				Long directPath = Long.valueOf(fetchTree.getChild(0).getText());
				Long subPath = directPath;
				if (fetchTree.getChild(1) != null && fetchTree.getChild(1).getType() == 815) {
					subPath = Long.valueOf(fetchTree.getChild(1).getText());
				}
				getTreeStack().addDirectReferrals(fetVarName, directPath, subPath, true);
			} else if (appliedVar.getText().equalsIgnoreCase("THIS")) {
				// For a call applied to THIS, the node at child 0, then child 1, then child 0 of
				// the function node is the name being read, and only names starting with variables
				// are checked.
				CommonTree variableTree = (CommonTree) functionTree.getChild(0).getChild(1).getChild(0);
				if (variableTree.getText().startsWith("variables")) {
					// The dotted name is split: the last part is the variable and, with exactly
					// three parts, the middle part is the group; otherwise the group is $default.
					// For example variables.g.x gives group g and variable x, and variables.x
					// gives $default and x.
					String[] data = variableTree.getText().split("\\.");
					String groupName = "$default";
					String variableName = data[data.length - 1];
					if (data.length == 3) {
						groupName = data[1];
					}
					SpecialVariableFactory variableFactory = reference.getSpecialVariableFactory();
					// A missing special variable factory counts as a missing variable, so the
					// error is raised in that case too.
					if (variableFactory == null || !variableFactory.hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
						boolean isDefaultGroup = groupName.equals("$default");
						boolean isGroupExists = variableFactory!=null && variableFactory.hasGroup(groupName);
						// The message key separates three cases: a variable missing from the
						// default group, a group that does not exist, and an existing group
						// without the variable.
						String messageKey = isDefaultGroup ? "specialVariableNotExistsError"
								: (!isGroupExists) ? "specialVariableGroupNotExistsError"
										: "specialVariableGroupExistsAndVariableNotExistsError";
						// The exception carries the name's line number and stops analysis of the
						// whole statement, since nothing here catches it.
						throw ExecutionException.getInstance(139,
								"specialVariableFetchFailed", messageKey,
								new String[] { "Global Variable", variableName, groupName },
								variableTree.getLine());
					}
				}
			} else if (appliedVar.getType() != 31 && !FunctionsUtil.isCypherFunction(completeFunctionName) && !DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) && !FunctionsUtil.isIntegrationFunction(completeFunctionName)) {
				// Any other applied value that is not a type 31 node and not a cipher, packaged or
				// integration call is analyzed as an ordinary expression, so the variables it uses
				// are recorded.
				analyzeExpression(appliedVar);
			}
		}
		// The arguments are analyzed last, after any rewrite of the function node, reading the
		// type 33 child that the function node still holds.
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		if (argumentsTree != null) {
			for (int argInd = 0; argInd < argumentsTree.getChildCount(); argInd++) {
				analyzeExpression((CommonTree) argumentsTree.getChild(argInd));
			}
		}

	}


    /**
     * Normalizes the first child of a function node that has a type 31 child, using the type 37
     * namespace node inside it. Depending on the namespace shape and on form and function lookups,
     * child 0 is replaced by a type 28 FETCHFIELD node, a type 191 FETCH_ENDLESS_VALUE node or a
     * plain node named after the type 31 child's first child.
     */
    private void correctFunctionSign(CommonTree functionTree) {

        // appNameDetails is the function node's first child; its children decide whether the call
        // carries an app name, a namespace or both.
        CommonTree appNameDetails = null;
        String namespace = null;
        String appName = null;
        if (functionTree.getChild(0)!=null){
            appNameDetails = (CommonTree) functionTree.getChild(0);
        }

        // appNameVar is the type 31 child and nameSpace its optional type 37 child; appOrNView
        // stays empty when the type 31 child has no children.
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        CommonTree nameSpace = appNameVar != null ? (CommonTree) appNameVar.getFirstChildWithType(37) : null;
        String appOrNView = "";
        if(appNameVar != null && appNameVar.getChildCount() > 0){
            appOrNView = appNameVar.getChild(0).getText();
        }

        // Nothing is rewritten when the type 31 child is missing or has no children.
        if(appNameVar != null && appNameVar.getChildCount() > 0){
            // One child under appNameDetails is read as the namespace; two or more children give
            // the app name from child 0 and the namespace from the first child of child 1, when it
            // has one.
            if (appNameDetails != null && appNameDetails.getChildCount()==1) {
                namespace = appNameDetails.getChild(0).getText();
            } else if (appNameDetails != null && appNameDetails.getChildCount()>1){
                appName = appNameDetails.getChild(0).getText();
                CommonTree nameSpaceTree = (CommonTree) appNameDetails.getChild(1);
                if (nameSpaceTree.getChildCount()>0)
                    namespace = nameSpaceTree.getChild(0).getText();
            }

            // The complete name is built as app.namespace.function, leaving out parts that are
            // null; for example app A, namespace N and function f give A.N.f, and namespace N
            // alone gives N.f.
            String functionName = functionTree.getText();
            String completeFunctionName = functionName;
            completeFunctionName =  namespace != null ? namespace+"."+completeFunctionName : completeFunctionName;
            completeFunctionName =  appName != null ? appName+"."+completeFunctionName : completeFunctionName;


            // The namespace branch runs only when the type 37 node has children and the complete
            // name is not an org function; with three or more namespace children nothing at all is
            // rewritten.
            if(nameSpace != null && nameSpace.getChildCount() > 0 && !FunctionsUtil.isOrgFunction(completeFunctionName)) {
                int nameSpaceCnt = nameSpace.getChildCount();
                boolean isFCID = false;
                // Only namespace nodes with one or two children are rewritten.
                if (nameSpaceCnt <= 2) {
                    String firstChildVal = nameSpace.getChild(0).getText();
                    // A first namespace value containing a dot whose first part is a number is
                    // treated as an id chain; for example 12.34 sets isFCID, while a.b does not.
                    if (firstChildVal.contains(".")) {
                        String[] fields = firstChildVal.split("\\.");
                        isFCID = DataTypes.isNumber(fields[0]);
                    }

                    CommonTree finalTree = null;
                    // Plain path: not an id chain, a non-numeric first namespace value, an applied
                    // value other than INPUT, and either a name other than the fixed prefix
                    // literal or a special function kind, with a template action, no current form,
                    // or neither name being a field of the current form. In that case only a
                    // numeric applied value is rewritten, into FETCHFIELD holding the namespace
                    // value.
                    if (!isFCID && nameSpace.getChild(0).getType() != 815 && !appOrNView.toUpperCase().equals("INPUT")
                            && (!appOrNView.toUpperCase().equals(("ZOHO").toUpperCase()) || FunctionsUtil.isIntegrationFunction(completeFunctionName) || DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) || FunctionsUtil.isCypherFunction(completeFunctionName))
                            && (reference.getSystemProp().isTemplateBasedAction() || reference.getNView() == null || (!reference.getNView().hasNViewComp(appOrNView) && !reference.getNView().hasNViewComp(firstChildVal)))) {
                        if (appNameVar.getChild(0).getType() == 815) {
                            CommonTree fetchfield = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            CommonTree fetchchild = new CommonTree(new CommonToken(815, appOrNView));
                            fetchchild.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                            fetchfield.addChild(fetchchild);
                            functionTree.setChild(0, fetchfield);
                        }
                    } else {
                        // Otherwise one namespace value without a dot becomes a FETCHFIELD node
                        // whose child is the applied value holding that namespace value, both
                        // keeping their original token types.
                        if (nameSpaceCnt == 1 && !firstChildVal.contains(".")) {
                            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = new CommonTree(new CommonToken(appNameVar.getChild(0).getType(), appOrNView));
                            fetValNode.addChild(new CommonTree(new CommonToken(nameSpace.getChild(0).getType(), firstChildVal)));
                            finalTree.addChild(fetValNode);
                        } else if ((nameSpaceCnt == 2 || firstChildVal.contains(".")) && (!appOrNView.toUpperCase().equals("INPUT"))) {
                            // Two namespace values, or a dotted one, become a FETCH_ENDLESS_VALUE
                            // node unless the applied value is INPUT. With two values the second
                            // is the lookup field; a dotted value is split and its first two parts
                            // used, so a.b gives field a and lookup b.
                            int lkpFieldType = nameSpace.getChild(0).getType();
                            String lookupFieldName = null;
                            int fcidCount = 0;
                            String[] fieldVal = null;
                            // The lookup field's token type comes from the second namespace child
                            // when there is one; for a dotted value it stays the first child's
                            // type.
                            if (nameSpaceCnt == 2) {
                                lookupFieldName = nameSpace.getChild(1).getText();
                                lkpFieldType = nameSpace.getChild(1).getType();
                            } else {
                                fieldVal = firstChildVal.split("\\.");
                                fcidCount = fieldVal.length;
                                firstChildVal = fieldVal[0];
                                lookupFieldName = fieldVal[1];
                            }
                            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
                            finalTree.setParent(functionTree);
                            CommonTree fetValNode = new CommonTree(new CommonToken(appNameVar.getChild(0).getType(), appOrNView));
                            // For an id chain every dotted part is added in order, numeric parts
                            // as type 815 and the others as type 810; for example 12.x.34 adds 815
                            // 12, then 810 x, then 815 34.
                            if (isFCID) {
                                for (int i = 0; i < fcidCount; i++) {
                                    // DataTypes.isNumber decides the token type of each part, so a
                                    // part like x becomes a name node even inside a numeric chain.
                                    int type = DataTypes.isNumber(fieldVal[i]) ? 815 : 810;
                                    fetValNode.addChild(new CommonTree(new CommonToken(type, fieldVal[i])));
                                }
                            } else {
                                fetValNode.addChild(new CommonTree(new CommonToken(nameSpace.getChild(0).getType(), firstChildVal)));
                                fetValNode.addChild(new CommonTree(new CommonToken(lkpFieldType, lookupFieldName)));
                            }
                            finalTree.addChild(fetValNode);
                        }
                        functionTree.setChild(0, finalTree);
                    }
                }
            }else if (!FunctionsUtil.isIntegrationFunction(completeFunctionName) && !FunctionsUtil.isCypherFunction(completeFunctionName)){
                // Without namespace children, or for an org function, and when the name is neither
                // an integration nor a cipher function, child 0 becomes a node with the applied
                // value's text and type, carrying the first namespace value as its child when
                // there is one.
                CommonTree finalTree = new CommonTree(new CommonToken(appNameVar.getChild(0).getType(), appOrNView));
                if(nameSpace != null && nameSpace.getChildCount() > 0) {
                    finalTree.addChild(nameSpace.getChild(0));
                }
                finalTree.setParent(functionTree);
                functionTree.setChild(0, finalTree);
            }
        }
    }

    /**
     * Records the statement as a referral query object of the variable in the shared store.
     */
    private void addReferral(String variableName, DelugeStatement referralObj) {
        getTreeStack().addReferralQueryObjects(variableName, referralObj);
    }

    /**
     * All referral state lives behind the referencer; apart from the referencer field and the
     * logger, this class holds no state of its own.
     */
    private TreeOptimizerReferrals getTreeStack() {
        return reference.getAnalyzerRef();
    }

    /**
     * The workflow stack maps variable names to value objects, which is how iterateReferrals and
     * the select analyzers find the form behind a variable.
     */
    public WorkflowResult getWorkflowResult() {
        return getTreeStack().getWorkflowStack();
    }

    /**
     * Analyzes a statement outside any loop.
     */
    public DelugeStatement analyzeStatement(CommonTree statementTree) throws Exception {
        return analyzeStatement(statementTree,false);
    }
    /**
     * Dispatches an assignment-like statement by the types of its two sides; the tree passed in
     * wraps the statement, whose child 0 is the target and child 1 the value.
     */
    public DelugeStatement analyzeStatement(CommonTree statementTree, boolean isLooping) throws Exception {
        // The wrapper is dropped here, so every branch below works on the inner statement node.
        statementTree = (CommonTree) statementTree.getChild(0);
        int innerExprType = statementTree.getChild(1).getType();
        int leftExprType = statementTree.getChild(0).getType();
        // A type 191 target whose first child's id is a field of the current form has that field
        // looked up; on this path the current form must exist and that child's text must be
        // numeric, otherwise Long.valueOf or getNView fails.
        NViewComponent nviewcomp = ((leftExprType == 191) &&  (reference.getNView().hasNViewComp(Long.valueOf(statementTree.getChild(0).getChild(0).getText())))) ?  reference.getNView().getNViewCompDetail(Long.valueOf(statementTree.getChild(0).getChild(0).getText())) : null;
        DelugeStatement statement;
        // In client-based actions, numeric targets and group or users fields of the current form
        // go to client assignment analysis.
        if(reference.getSystemProp().isClientBasedAction() && ((leftExprType == 815) || ( nviewcomp != null && (nviewcomp.isGroupField() || nviewcomp.isUsersField()
        )))){
            statement = analyzeAssignStatement(statementTree);
        }else{
            // Outside template and script actions a numeric target is analyzed as an update, and
            // type 28 or 191 targets always are.
            if (!reference.getSystemProp().isTemplateBasedAction() && !reference.getSystemProp().isScriptAction() && leftExprType == 815)
                statement = analyzeUpdateStatement(statementTree);
            else if (leftExprType == 28 || leftExprType == 191) { // For #update and @update statement
                statement = analyzeUpdateStatement(statementTree);
            } else {
                // Otherwise a type 19 value is a select, in its CPA form when the referencer says
                // so, and anything else is a plain assignment; several of these return null, for
                // example a select whose variable is never used.
                if (innerExprType == 19) {
                    if (reference.isCPA())
                        statement =  analyzeCPASelectStatement(statementTree);
                    else
                        statement =  analyzeSelectStatement(statementTree);
                } else {
                    statement = analyzeAssignStatement(statementTree, isLooping);
                }
            }
        }

        // The caller receives null when the statement needs no statement object.
        return statement;
    }

    /**
     * Same dispatch as analyzeStatement, but every target method builds its statement from
     * converted expressions rather than keeping the tree.
     */
    public DelugeStatement analyzeStatementForExpr(CommonTree statementTree, boolean isLooping) throws Exception {
        statementTree = (CommonTree) statementTree.getChild(0);
        int innerExprType = statementTree.getChild(1).getType();
        int leftExprType = statementTree.getChild(0).getType();
        // The same current-form field lookup as in analyzeStatement, with the same need for a
        // current form and a numeric id.
        NViewComponent nviewcomp = ((leftExprType == 191) &&  (reference.getNView().hasNViewComp(Long.valueOf(statementTree.getChild(0).getChild(0).getText())))) ?  reference.getNView().getNViewCompDetail(Long.valueOf(statementTree.getChild(0).getChild(0).getText())) : null;
        DelugeStatement statement;
        if(reference.getSystemProp().isClientBasedAction() && ((leftExprType == 815) || ( nviewcomp != null && (nviewcomp.isGroupField() || nviewcomp.isUsersField()
        )))){
            statement = analyzeAssignStatementForExpr(statementTree);
        }else{
            if (!reference.getSystemProp().isTemplateBasedAction() && !reference.getSystemProp().isScriptAction() && leftExprType == 815)
                statement = analyzeUpdateStatementForExpr(statementTree);
            else if (leftExprType == 28 || leftExprType == 191) { // For #update and @update statement
                statement = analyzeUpdateStatementForExpr(statementTree);
            } else {
                if (innerExprType == 19) {
                    if (reference.isCPA())
                        statement =  analyzeCPASelectStatementForExpr(statementTree);
                    else
                        statement =  analyzeSelectStatementForExpr(statementTree);
                } else {
                    statement = analyzeAssignStatementForExpr(statementTree, isLooping);
                }
            }
        }

        return statement;
    }
    /**
     * Delegates with isLooping false.
     */
    private DelugeStatement analyzeAssignStatement(CommonTree statement) throws Exception {
        return analyzeAssignStatement(statement,false);
    }
    private DelugeStatement analyzeAssignStatementForExpr(CommonTree statement) throws Exception {
        return analyzeAssignStatementForExpr(statement,false);
    }

    /**
     * Turns an assignment into a statement object, or returns null when nothing needs to run: a
     * self-assignment, a client target field that is neither group nor users, or a plain
     * assignment whose variable is not referred to, not used locally and not computed by a
     * function outside a loop.
     */
    private DelugeStatement analyzeAssignStatement(CommonTree statement , boolean isLooping) throws Exception {
        CommonTree variableTree = (CommonTree) statement.getChild(0);
        CommonTree expressionTree = (CommonTree) statement.getChild(1);
        DelugeStatement assignState = null;
        String variableName = variableTree.getText();
        // x = x with a plain type 810 variable on the right is dropped; toString of a single node
        // gives its text, so a = a returns null here.
        if ((expressionTree.getType() == 810) && (variableName.equals(expressionTree.toString())))//avoids redundant query
            return null;
        // A client assignment to a numeric target records the variables used in the value.
        if(reference.getSystemProp().isClientBasedAction()  && variableTree.getType() == 815) {
            assignState = new ClientAssignmentStatement(statement, variableName);
            analyzeExpression(expressionTree);
        }else if(reference.getSystemProp().isClientBasedAction() && variableTree.getType() == 191
                && reference.getNView().hasNViewComp(Long.valueOf(statement.getChild(0).getChild(0).getText()))) {
            // A client assignment to a field of the current form is kept only for group or users
            // fields, and then the fetch's first child names the variable.
            NViewComponent nviewComp = reference.getNView().
                    getNViewCompDetail(Long.valueOf(statement.getChild(0).getChild(0).getText()));
            if (nviewComp.isGroupField() || nviewComp.isUsersField()) {
                variableName = variableTree.getChild(0).getText();
                assignState = new ClientAssignmentStatement(statement, variableName , nviewComp.getComponentID());
                analyzeExpression(expressionTree);
            }
        }else if (expressionTree.getType() == 14) {
            // Types 14, 225, 233, 228, 226, 310, 235 and 237 on the right each go to a dedicated
            // insert or task analyzer, which records the variables used inside them and builds the
            // statement.
            if (reference.isCPA()) {
                assignState = analyzeCPAInsertStatement(variableName, expressionTree);
            }else {
                assignState = analyzeInsertStatement(variableName, expressionTree);
            }
        }else if (expressionTree.getType() == 225) {
            assignState = analyzeInvokeUrlTask(variableName, expressionTree);
        }else if (expressionTree.getType() == 233) {
            assignState = analyzeInvokeApiTask(variableName, expressionTree);
        }else if (expressionTree.getType() == 228) {
            assignState = analyzeFtpTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 226) {
            assignState = analyzeInvokeIntegrationTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 310) {
            assignState = analyzeExecuteShellScriptTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 235) {
            assignState = analyzeZiaTask(variableName, expressionTree);
        } else if (expressionTree.getType() == 237) {
            assignState = analyzeTriggerAIAgent(variableName, expressionTree);
        }else if (getTreeStack().hasReferral(variableName) || (hasReference(variableName)) || variableTree.getType() == 815 || (hasFunction(statement)) || isLooping) {
            // A plain assignment is kept when its value is needed: the variable has referrals or
            // local uses, the target is numeric, the statement contains a function call, or it
            // sits in a loop.
            analyzeExpression(expressionTree);
            // The value is reread from the statement because analyzeExpression may have replaced
            // the value node in place.
            expressionTree = (CommonTree) statement.getChild(1);

            // A type 191 value becomes a select statement registered under the fetched variable's
            // name, so walking that variable's referrals reaches it and sets its query former.
            if (expressionTree.getType() == 191) {

                if (reference.isCPA()) {
                    assignState = new SelectStatement(statement, variableName, null, null, null);
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }else if (expressionTree.getChild(0).getText().toLowerCase().equals("thisapp")&& reference.getExternalExecutor().isValidThisAppVariable(expressionTree.getChild(0).getChild(0).getText().toLowerCase())) {
                    // A thisapp fetch whose first component the external executor accepts is a
                    // plain assignment and is not registered as a referral.
                    assignState = new AssignmentStatement(statement, variableName);
                } else {
                    // The fully qualified SelectStatement is the tree-based one; the CPA branch
                    // above uses the imported v1 class instead.
                    assignState = new com.zoho.deluge.statements.SelectStatement(statement, variableName, null, null, null);
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }
            } else {
                // For a form-related built-in without a type 31 child, the referral is registered
                // under the text of the function node's first child instead of the call node.
                if (expressionTree.getType() == 29 && BuiltInFunctions.isFormRelatedFunction(expressionTree.getChild(0).getText()) && expressionTree.getFirstChildWithType(31) == null
                        && expressionTree.getChild(0).getChildCount() > 0) {
                    expressionTree = (CommonTree) expressionTree.getChild(0).getChild(0);
                }
                // The assignment is registered under the value's text, so that walking that name's
                // referrals later binds this variable and walks it as well.
                assignState = new AssignmentStatement(statement, variableName);
                getTreeStack().addReferralQueryObjects(expressionTree.getText(), assignState);
                // When the value is a type 48 form read, the new variable's referrals are walked
                // right away without a query former.
                if (expressionTree.getType() == 48)
                    iterateReferrals( variableName, null, false, assignState);
            }
        }

        return assignState;
    }

    /**
     * Mirrors analyzeAssignStatement case for case, but builds each statement from expressions
     * converted after analyzeExpression, so rewrites made during analysis are part of the
     * converted expressions.
     */
    private DelugeStatement analyzeAssignStatementForExpr(CommonTree statement , boolean isLooping) throws Exception {
        CommonTree variableTree = (CommonTree) statement.getChild(0);
        CommonTree expressionTree = (CommonTree) statement.getChild(1);
        DelugeStatement assignState = null;
        String variableName = variableTree.getText();
        if ((expressionTree.getType() == 810) && (variableName.equals(expressionTree.toString())))//avoids redundant query
            return null;
        // Unlike the tree-based version, the client branch analyzes the value before converting
        // both sides.
        if(reference.getSystemProp().isClientBasedAction()  && variableTree.getType() == 815) {
            analyzeExpression(expressionTree);
            // Conversion runs after analysis so the value expression reflects any in-place
            // rewrite.
            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
            DelugeExpression rightExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(1),reference);
            assignState = new ClientAssignmentStatement(leftExpr, rightExpr, variableName, statement.getLine());
        }else if(reference.getSystemProp().isClientBasedAction() && variableTree.getType() == 191
                && reference.getNView().hasNViewComp(Long.valueOf(statement.getChild(0).getChild(0).getText()))) {
            NViewComponent nviewComp = reference.getNView().
                    getNViewCompDetail(Long.valueOf(statement.getChild(0).getChild(0).getText()));
            // Non-group, non-users fields leave assignState null here as well.
            if (nviewComp.isGroupField() || nviewComp.isUsersField()) {
                variableName = variableTree.getChild(0).getText();
                analyzeExpression(expressionTree);
                DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
                DelugeExpression right = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(1),reference);
                assignState = new ClientAssignmentStatement(leftExpr, right, variableName , nviewComp.getComponentID(),statement.getLine());
            }
        }else if (expressionTree.getType() == 14) {
            if (reference.isCPA()) {
                assignState = analyzeCPAInsertStatementForExpr(variableName, expressionTree);
            }else {
                assignState = analyzeInsertStatementForExpr(variableName, expressionTree);
            }
        }else if (expressionTree.getType() == 225) {
            assignState = analyzeInvokeUrlTaskForExprFlow(variableName, expressionTree);
        }else if (expressionTree.getType() == 233) {
            assignState = analyzeInvokeApiTaskForExprFlow(variableName, expressionTree);
        }else if (expressionTree.getType() == 228) {
            assignState = analyzeFtpTaskForExprFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 226) {
            assignState = analyzeInvokeIntegrationTaskForExprFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 310) {
            assignState = analyzeExecuteShellScriptTaskForExpFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 235) {
            assignState = analyzeZiaTaskForExprFlow(variableName, expressionTree);
        } else if (expressionTree.getType() == 237) {
            assignState = analyzeTriggerAIAgentForExprFlow(variableName, expressionTree);
        }else if (getTreeStack().hasReferral(variableName) || (hasReference(variableName)) || variableTree.getType() == 815 || (hasFunction(statement)) || isLooping) {
            // The same keep-or-drop test as in analyzeAssignStatement decides whether a plain
            // assignment is built at all.
            analyzeExpression(expressionTree);
            // The value node is reread after analysis, since it may have been replaced.
            expressionTree = (CommonTree) statement.getChild(1);

            // Both sides are converted before the select kind is chosen, so every select variant
            // here carries the same expressions.
            if (expressionTree.getType() == 191) {

                DelugeExpression fetchExpr = TreeToExpressionConverter.convertToExpression(expressionTree,reference);
                DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
                // The CPA select is registered as a referral of the fetched variable, as in the
                // tree-based method.
                if (reference.isCPA()) {
                    assignState = new SelectStatement(leftExpr, fetchExpr, variableName, statement.getLine());
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }else if (expressionTree.getChild(0).getText().toLowerCase().equals("thisapp")&& reference.getExternalExecutor().isValidThisAppVariable(expressionTree.getChild(0).getChild(0).getText().toLowerCase())) {
                    assignState = new AssignmentStatement(leftExpr, fetchExpr, variableName,statement.getLine());
                } else {
                    assignState = new com.zoho.deluge.statements.SelectStatement(leftExpr, fetchExpr, variableName, statement.getLine());
                    getTreeStack().addReferralQueryObjects(expressionTree.getChild(0).getText(), assignState);
                }
            } else {
                // The form-related built-in case only changes the referral key; the converted
                // value below still uses the whole call.
                if (expressionTree.getType() == 29 && BuiltInFunctions.isFormRelatedFunction(expressionTree.getChild(0).getText()) && expressionTree.getFirstChildWithType(31) == null
                        && expressionTree.getChild(0).getChildCount() > 0) {
                    expressionTree = (CommonTree) expressionTree.getChild(0).getChild(0);
                }
                // The statement's two children are converted again here, so the right side
                // includes any rewrite done by analyzeExpression.
                DelugeExpression leftExpression = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(0),reference);
                DelugeExpression rightExpression = TreeToExpressionConverter.convertToExpression((CommonTree)statement.getChild(1),reference);
                assignState = new AssignmentStatement(leftExpression, rightExpression, variableName,statement.getLine());
                getTreeStack().addReferralQueryObjects(expressionTree.getText(), assignState);
                // Type 48 values walk the new variable's referrals immediately, as in the
                // tree-based method.
                if (expressionTree.getType() == 48)
                    iterateReferrals( variableName, null, false, assignState);
            }
        }

        return assignState;
    }

    /**
     * Checks whether the expression tree contains a function call.
     */
    private Boolean hasFunction(CommonTree statement) {

        // Returns true on the first function node found, searching only the node shapes tested
        // below; any other node with fewer or more than two children returns false.
        int exprType = statement.getType();

        // Types 29 and 32 are function calls.
        if (exprType == 29 || exprType == 32) {
            return true;
        } else if (exprType == 12) {
            Boolean temp = false;
            for (int keyind = 0; keyind < statement.getChildCount(); keyind++) {
                CommonTree keyValuePair = (CommonTree) statement.getChild(keyind);
                if (hasFunction((CommonTree) keyValuePair.getChild(0)) || hasFunction((CommonTree) keyValuePair.getChild(1)) || temp) {
                    return true;
                }
            }
        } else if (exprType == 11) {
            Boolean temp = false;
            for (int eleind = 0; eleind < statement.getChildCount(); eleind++) {
                if (hasFunction((CommonTree) statement.getChild(eleind)) || temp) {
                    return true;
                }
            }
        } else if (exprType == 138) {
            // Type 138 looks only at its first child and only when that child has exactly one
            // child, for example a wrapped single value.
            CommonTree listtree = (CommonTree) statement.getChild(0);
            if (listtree.getChildCount() == 1) {
                return hasFunction((CommonTree) listtree.getChild(0));
            }
        } else if(statement.getChildCount() == 2){
            // Any other binary node is searched on both sides, left first.
            return hasFunction((CommonTree) statement.getChild(0)) || hasFunction((CommonTree) statement.getChild(1));
        }
        // Leaves and unmatched shapes contain no function call as far as this check goes.
        return false;
    }
    
   
    /**
     * Analyses the statement tree of ClientAction subform task or validation task
     * @param statementTree
     * 
     * */
    public void analyzeClientUpdateStatement(CommonTree statementTree, NViewComponent nviewComp, String refVarName) {

        // Marks the referral statements of a loop variable over a subform field so they run
        // against that subform.
        DelugeStatement statementObj = null;

        // The statements registered under the variable come from earlier referral recording; with
        // none, nothing happens.
        List<DelugeStatement> qryObjects = getTreeStack().getReferalQuyerObjects(refVarName);
        if (qryObjects != null) {
            for (int statementInd = 0; statementInd < qryObjects.size(); statementInd++) {

                statementObj = qryObjects.get(statementInd);
                // Only subform components change anything; for other components the loop runs
                // without effect.
                if (nviewComp.isSubForm()) {
                    // Updates become client updates tied to the subform component and its form,
                    // but only in client or validation actions; client tasks get the component id
                    // in any action.
                    if (statementObj instanceof UpdateStatement && (reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction())) {
                        ((UpdateStatement) statementObj).setClientUpdate(true);
                        ((UpdateStatement) statementObj).setSubFormComp(nviewComp.getComponentID(), nviewComp.getNView().getFormID());
                    } else if (statementObj instanceof ClientTask) {
                        ((ClientTask) statementObj).setFormCompID(nviewComp.getComponentID());
                    }
                }
            }
        }
    }
    
    /**
     * Analyses the statement tree and returns the DelugeStatement Object
     *
     * @param statement - Tree part of the statement
     * @return statementObj -
     */
    public DelugeStatement analyzeUpdateStatement(CommonTree statement) throws Exception {
        
        
        // The value is analyzed first so its variables are recorded, even when the statement later
        // turns out to be an assignment rather than an update.
        CommonTree exprTree = (CommonTree) statement.getChild(1);        
        analyzeExpression(exprTree);            
        CommonTree fetchDet = (CommonTree) statement.getChild(0);
        // refFetch defaults to this and formCompID to null; a numeric target that is not a special
        // variable keeps this as the updated variable.
        String refFetch = "this";
        Long formCompID = null;
       
         // compID is set only when the fetched variable is itself a numeric component of the
         // current form.
         Long compID = null;
         boolean isrefFetchFCID = false;
        // For a type 28 or 191 target the fetched variable is its first child and the updated
        // field that variable's first child.
        if (fetchDet.getType() == 28 || fetchDet.getType() == 191) {
            fetchDet = (CommonTree) fetchDet.getChild(0);
            if (fetchDet.getType() == 815) {
                isrefFetchFCID = true;
                compID = Long.valueOf(fetchDet.getText());
            }
            
           
            // refFetch becomes the fetched variable's name or id text, used below as the referral
            // key.
            refFetch = fetchDet.getText();
            CommonTree fetchSubTree = (CommonTree) fetchDet.getChild(0);
            // A numeric field records a direct referral, with the next numeric child as sub path
            // or the same id; children 10 and 20 give (10, 20), a lone 10 gives (10, 10).
            if (fetchSubTree.getType() == 815) {
                formCompID = Long.valueOf(fetchSubTree.getText());
                Long directPath = formCompID;
                Long subPath = directPath;
                if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815) {
                    subPath = Long.valueOf(fetchDet.getChild(1).getText());
                }
                getTreeStack().addDirectReferrals(refFetch, directPath, subPath);
            } else {
                // A non-numeric field in a client-based action turns the whole statement into a
                // client assignment, after replacing the fetch node by its first child.
                if (reference.getSystemProp().isClientBasedAction()) {
                    statement.setChild(0, fetchDet);
                    return new ClientAssignmentStatement(statement, fetchDet.getText());
                } else if (refFetch.equalsIgnoreCase("THIS") || refFetch.equalsIgnoreCase("THISAPP")) {
                    // THIS or THISAPP with a VARIABLES field becomes an assignment without a
                    // variable name.
                    if (fetchSubTree.getText().equalsIgnoreCase("VARIABLES")) {
                        return new AssignmentStatement(statement, null);
                    }
                }
            }

            // When the fetched component is a group or users field of the current form, the update
            // targets that field on this; getNViewCompDetail must find compID here.
            if (isrefFetchFCID && reference.getNView() != null && (reference.getNView().getNViewCompDetail(compID).isGroupField() || reference.getNView().getNViewCompDetail(compID).isUsersField())) {
                refFetch = "this";
                formCompID = compID;
            }
        } else if (fetchDet.getType() == 815) {
            // A numeric target known to the special variable factory becomes an assignment
            // registered under the value's text, and a type 48 value also walks the target's
            // referrals.
            formCompID = Long.valueOf(fetchDet.getText());
            if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(formCompID)) {
                DelugeStatement assignState = new AssignmentStatement(statement, fetchDet.getText());
                getTreeStack().addReferralQueryObjects(exprTree.getText(), assignState);
                if (exprTree.getType() == 48) {
                    iterateReferrals(fetchDet.getText(), null, false, assignState);
                }
                return assignState;
            }

        }

        // In a subform action a row target becomes a client assignment for the subform component
        // named by the row variable's value object, which must already be on the workflow stack.
        if (refFetch.equals("row") && reference.getSystemProp().isSubFormAction()) {
            ValueInterface valObj = getWorkflowResult().getValueObject(refFetch);
            Long formCompId = this.getWfAnalyzer().getNView().getNViewCompDetail(valObj.getFormCompName()).getComponentID();
            return new ClientAssignmentStatement(statement, refFetch, formCompId);
        } else if (compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && getWfAnalyzer().getNView().getNViewCompDetail(compID).isSubForm()) {
            // A subform component as target becomes a client assignment to the subform field,
            // named by that field's link name and tied to the subform's component id.
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            NViewComponent subFormComp = nviewComp.getRefNView().getNViewCompDetail(formCompID);
            return new ClientAssignmentStatement(statement, subFormComp.getLinkName(), nviewComp.getComponentID());
        } else if (reference.getSystemProp().isValidationBasedAction() && compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && (this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isGroupField() || this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField())) {
           
            // In validation actions a users field gives a plain assignment named by the fetch
            // node's text, and a group field a client assignment named by its component id.
            if(this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField()) 
                return new AssignmentStatement(statement, fetchDet.toString());
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            return new ClientAssignmentStatement(statement, nviewComp.getComponentID().toString(), nviewComp.getComponentID());
        }
         // Everything else becomes an update; the second argument is the field id's text, or the
         // text null when no id was found.
         UpdateStatement updStatement = UpdateStatement.getInstance(statement, refFetch, formCompID + "", formCompID, statement.getChild(1));

        // The updated form is the current form for this, or the form bound to the variable on the
        // workflow stack; otherwise refNView stays null.
        NView refNView = null;
        if(refFetch.equals("this") && reference.getNView() != null) {
            refNView = reference.getNView();
        } else if(getTreeStack().getWorkflowStack().hasVariable(refFetch)) {
            ValueInterface valObj = getTreeStack().getWorkflowStack().getValueObject(refFetch);
            refNView = valObj.getReferenceForm();
        }
        // Without a resolved form no query former is attached; iterateReferrals creates one later
        // when the update is reached as a referral.
        if (refNView != null) {
            NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
            if (nviewComp != null) {
                // A lookup field without a relation table is updated on the form it references,
                // and a severe log entry names the field.
                if (nviewComp.isLookup() && nviewComp.getRelTableName() == null) {
                    LOGGER.log(Level.SEVERE, "isLookup without a relTableName: {0}", nviewComp.getLinkName());
                    refNView = nviewComp.getRefNView();
                } 
            }

            
            // The UPDATE query former is tied to the resolved form's id.
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refNView!= null ? refNView.getFormID() : null);
            updStatement.setQueryFormer(qryFormer);            
        }
        // The update is registered under its variable, so walking that variable's referrals later
        // reaches it and sets its criteria on the primary key.
        addReferral(refFetch, updStatement);
        return updStatement;
    }
    
    /**
     * Analyses the statement tree and returns the DelugeStatement Object
     *
     * @param statement - Tree part of the statement
     * @return statementObj -
     */
    public DelugeStatement analyzeUpdateStatementForExpr(CommonTree statement) throws Exception {
        
        
        // Same flow as analyzeUpdateStatement; each returned statement is built from the converted
        // target and value.
        CommonTree exprTree = (CommonTree) statement.getChild(1);        
        analyzeExpression(exprTree);            
        CommonTree fetchDet = (CommonTree) statement.getChild(0);
        String refFetch = "this";
        Long formCompID = null;
       
         Long compID = null;
         boolean isrefFetchFCID = false;
        if (fetchDet.getType() == 28 || fetchDet.getType() == 191) {
            fetchDet = (CommonTree) fetchDet.getChild(0);
            if (fetchDet.getType() == 815) {
                isrefFetchFCID = true;
                compID = Long.valueOf(fetchDet.getText());
            }
            
           
            refFetch = fetchDet.getText();
            CommonTree fetchSubTree = (CommonTree) fetchDet.getChild(0);
            if (fetchSubTree.getType() == 815) {
                formCompID = Long.valueOf(fetchSubTree.getText());
                Long directPath = formCompID;
                Long subPath = directPath;
                if (fetchDet.getChild(1) != null && fetchDet.getChild(1).getType() == 815) {
                    subPath = Long.valueOf(fetchDet.getChild(1).getText());
                }
                getTreeStack().addDirectReferrals(refFetch, directPath, subPath);
            } else {
                if (reference.getSystemProp().isClientBasedAction()) {                    
                    statement.setChild(0, fetchDet);
                    
                    // The fetch node has already replaced the target, so the converted left side
                    // is the plain variable.
                    DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
                    return new ClientAssignmentStatement(leftExpr, rightExpr, fetchDet.getText(), statement.getLine());
                } else if (refFetch.equalsIgnoreCase("THIS") || refFetch.equalsIgnoreCase("THISAPP")) {
                    if (fetchSubTree.getText().equalsIgnoreCase("VARIABLES")) {
                       DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
                        return new AssignmentStatement(leftExpr, rightExpr, null, statement.getLine());
                    }
                }
            }

            if (isrefFetchFCID && reference.getNView() != null && (reference.getNView().getNViewCompDetail(compID).isGroupField() || reference.getNView().getNViewCompDetail(compID).isUsersField())) {
                refFetch = "this";
                formCompID = compID;
            }
        } else if (fetchDet.getType() == 815) {
            formCompID = Long.valueOf(fetchDet.getText());
            if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(formCompID)) {
                

                // Both sides are converted before the special-variable assignment is registered
                // under the value's text.
                DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
                DelugeStatement assignState = new AssignmentStatement(leftExpr, rightExpr, fetchDet.getText(), statement.getLine());
                getTreeStack().addReferralQueryObjects(exprTree.getText(), assignState);
                if (exprTree.getType() == 48) {
                    iterateReferrals(fetchDet.getText(), null, false, assignState);
                }
                return assignState;
            }

        }

        if (refFetch.equals("row") && reference.getSystemProp().isSubFormAction()) {
            ValueInterface valObj = getWorkflowResult().getValueObject(refFetch);
             // The row's value object must be on the workflow stack here, as in the tree-based
             // method.
             DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                    DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
            Long formCompId = this.getWfAnalyzer().getNView().getNViewCompDetail(valObj.getFormCompName()).getComponentID();
            return new ClientAssignmentStatement(leftExpr, rightExpr, refFetch, formCompId, statement.getLine());
        } else if (compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && getWfAnalyzer().getNView().getNViewCompDetail(compID).isSubForm()) {
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            NViewComponent subFormComp = nviewComp.getRefNView().getNViewCompDetail(formCompID);
                            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
                   DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
            
            // Unlike the tree-based method, the subform field is named by its component id rather
            // than its link name.
            return new ClientAssignmentStatement(leftExpr, rightExpr, subFormComp.getComponentID().toString(), nviewComp.getComponentID(), statement.getLine());
        } else if (reference.getSystemProp().isValidationBasedAction() && compID != null && getWfAnalyzer().getNView().hasNViewComp(compID) && (this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isGroupField() || this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField())) {
            // In validation actions a users field gives a plain assignment and a group field a
            // client assignment named by its component id.
            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
            DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
            
            if(this.getWfAnalyzer().getNView().getNViewCompDetail(compID).isUsersField()) 
                return new AssignmentStatement(leftExpr, rightExpr, fetchDet.toString(), statement.getLine());
            NViewComponent nviewComp = getWfAnalyzer().getNView().getNViewCompDetail(compID);
            return new ClientAssignmentStatement(leftExpr, rightExpr, nviewComp.getComponentID().toString(), nviewComp.getComponentID(), statement.getLine());
        }
        // The generic update converts both sides once more and passes the value expression in two
        // argument positions.
        DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0), reference);
            DelugeExpression rightExpr =  TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1), reference);
         UpdateStatement updStatement = UpdateStatement.getInstance(leftExpr, rightExpr, refFetch, formCompID + "", formCompID, rightExpr, statement.getLine());

        NView refNView = null;
        if(refFetch.equals("this") && reference.getNView() != null) {
            refNView = reference.getNView();
        } else if(getTreeStack().getWorkflowStack().hasVariable(refFetch)) {
            ValueInterface valObj = getTreeStack().getWorkflowStack().getValueObject(refFetch);
            refNView = valObj.getReferenceForm();
        }
        if (refNView != null) {
            NViewComponent nviewComp = refNView.getNViewCompDetail(formCompID);
            if (nviewComp != null) {
                if (nviewComp.isLookup() && nviewComp.getRelTableName() == null) {
                    LOGGER.log(Level.SEVERE, "isLookup without a relTableName: {0}", nviewComp.getLinkName());
                    refNView = nviewComp.getRefNView();
                } 
            }

            
            // As in analyzeUpdateStatement, the query former is set only when a form was resolved.
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refNView!= null ? refNView.getFormID() : null);
            updStatement.setQueryFormer(qryFormer);            
        }
        addReferral(refFetch, updStatement);
        return updStatement;
    }

    /**
     * Returns false when the variable is already on the workflow stack bound to the same form id,
     * as a form value object or as an ExternalValueObject, and true otherwise, including for
     * variables not yet on the stack. Example: variable r bound to form 5 with formId 5 gives
     * false, so callers keep the existing binding.
     */
    private boolean isExistingNViewVariable(Long formId, String variableName) {
        if(getTreeStack().getWorkflowStack().hasVariable(variableName)) {
               ValueInterface vobj = getTreeStack().getWorkflowStack().getValueObject(variableName);
               // Both branches compare form ids, so a variable bound to another form still gives
               // true and is rebound by the caller.
               if((vobj.isNView() && vobj.getReferenceForm() != null && vobj.getReferenceForm().getFormID().equals(formId)) || vobj instanceof ExternalValueObject && (vobj.getReferenceForm() != null && vobj.getReferenceForm().getFormID().equals(formId))) {
                   return false;
               }                    
          } 
        return true;
    }

    /**
     * Builds a select only when its variable is referred to, used locally or used by an aggregate;
     * otherwise the name goes to the not-used list and null is returned.
     */
    private com.zoho.deluge.statements.SelectStatement analyzeSelectStatement(CommonTree statement) {
        String variableName = statement.getChild(0).getText();
        if(getTreeStack().hasReferral(variableName) || getTreeStack().hasLocalReference(variableName) || getTreeStack().hasAggregateTask(variableName)) {
        try {
            CommonTree exprTree = (CommonTree) statement.getChild(1);
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26);
            // The DO child's first child must be a numeric form id; a parse or lookup failure is
            // caught below and gives null.
            Long formID = Long.valueOf(doStatement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
          
            // The value object is created before the binding check and only stored when
            // isExistingNViewVariable allows it.
            ValueInterface valObj = LocalValueObject.getInstance(refForm);

             if (isExistingNViewVariable(formID,variableName)) {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
             }
            
            
            // The criteria node is the type 8 child of DO, and sort and range come from the
            // optional type 39 child of the expression.
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            CommonTree sortTree = null;
            CommonTree rangeTree = null;
            // Range bounds are analyzed so variables used in them are recorded; the sort tree is
            // only stored.
            if (sortAndRangeTree != null) {
                sortTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(40);
                rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if (rangeTree != null) {
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0));
                    }
                }
            }
          
            // The statement keeps the criteria, sort and range trees for later evaluation.
            com.zoho.deluge.statements.SelectStatement fetchState = new com.zoho.deluge.statements.SelectStatement(statement, variableName, criteriaTree, sortTree, rangeTree);
            
             QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm!= null ? refForm.getFormID() : null);            
            // The criteria are analyzed after the statement is built, still before referrals are
            // walked.
            analyzeCriteria(criteriaTree);
            fetchState.setQueryFormer(qryFormer);
            
            // iterateReferrals adds the columns, range and fetch-all mark the variable's uses
            // need, and returns false when nothing refers to it, in which case the select is
            // dropped.
            boolean isStatementNeed =iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        } catch (Exception ex) {
            // Any exception, including a failed form lookup, is logged as severe and turns into a
            // null result.
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ",ex);
            return null;
        }
       }
       else
       {
           // Variables added here are not read in this class; they are recorded for the shared
           // store.
           getTreeStack().addToNotUsedVariables(variableName);
           return null;
       }
    }


    /**
     * CPA variant of analyzeSelectStatement: it binds the variable with an ExternalValueObject and
     * builds the v1 SelectStatement.
     */
    private SelectStatement analyzeCPASelectStatement(CommonTree statement)
    {
        String variableName = statement.getChild(0).getText();
        // The same referral, local-use and aggregate test as the tree-based select, written as an
        // early return.
        if(!getTreeStack().hasReferral(variableName)  && !getTreeStack().hasLocalReference(variableName) && !getTreeStack().hasAggregateTask(variableName))
        {
            getTreeStack().addToNotUsedVariables(variableName);
            return null;
        }
        try
        {
            CommonTree exprTree = (CommonTree) statement.getChild(1); // EXPRESSION
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26); //DB
            Long formID = Long.valueOf(doStatement.getChild(0).getText()); //REF FORM ID
            NView refForm = reference.getSymbolTable().getNView(formID);
            // ExternalValueObject marks the binding as CPA; iterateReferrals checks that type when
            // comparing bindings.
            ValueInterface valObj = new ExternalValueObject(refForm);
            if(isExistingNViewVariable(formID, variableName))
            {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj );
            }
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            CommonTree sortTree = null;
            CommonTree rangeTree = null;
            if(sortAndRangeTree != null)
            {
                sortTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(40);
                rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if(rangeTree != null) {
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));  // from
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0)); //to
                    }
                }
            }
            // The v1 statement keeps the criteria, sort and range trees.
            SelectStatement fetchState = new SelectStatement(statement, variableName, criteriaTree, sortTree, rangeTree);
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
            analyzeCriteria(criteriaTree);
            fetchState.setQueryFormer(qryFormer);
            // A select whose variable has no referral is dropped after its query former has been
            // filled.
            boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ", ex);
        }
        return null;
    }

    /**
     * Same as analyzeSelectStatement, but the statement is built from expressions converted after
     * criteria analysis, and the sort tree is neither stored nor visited.
     */
    private com.zoho.deluge.statements.SelectStatement analyzeSelectStatementForExpr(CommonTree statement)
    {
        String variableName = statement.getChild(0).getText();
        // Unused variables are recorded and give null before any form lookup.
        if(!getTreeStack().hasReferral(variableName)  && !getTreeStack().hasLocalReference(variableName) && !getTreeStack().hasAggregateTask(variableName))
        {
            getTreeStack().addToNotUsedVariables(variableName);
            return null;
        }
        try
        {
            CommonTree exprTree = (CommonTree) statement.getChild(1); // EXPRESSION
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26); //DB
            Long formID = Long.valueOf(doStatement.getChild(0).getText()); //REF FORM ID
            NView refForm = reference.getSymbolTable().getNView(formID);
            // The local binding uses LocalValueObject, in contrast with the CPA variant.
            ValueInterface valObj = LocalValueObject.getInstance(refForm);
            if(isExistingNViewVariable(formID, variableName))
            {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj );
            }
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            CommonTree rangeTree = null;
            if(sortAndRangeTree != null)
            {
                rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if(rangeTree != null) {
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));  // from
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0)); //to
                    }
                }
            }
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
            analyzeCriteria(criteriaTree);
            // Conversion follows analyzeCriteria, so the value expression reflects any criteria
            // rewrites.
            DelugeExpression right = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1),reference);
            DelugeExpression left = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0),reference);
            com.zoho.deluge.statements.SelectStatement fetchState = new com.zoho.deluge.statements.SelectStatement(left, right, variableName, statement.getLine());
            fetchState.setQueryFormer(qryFormer);
            // The query former was attached before the walk, so the walk fills the former the
            // statement holds.
            boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ", ex);
        }
        return null;
    }

    /**
     * CPA counterpart of analyzeSelectStatementForExpr, binding an ExternalValueObject and
     * building the v1 SelectStatement from converted sides.
     */
    private SelectStatement analyzeCPASelectStatementForExpr(CommonTree statement)
    {
        String variableName = statement.getChild(0).getText();
        if(!getTreeStack().hasReferral(variableName)  && !getTreeStack().hasLocalReference(variableName) && !getTreeStack().hasAggregateTask(variableName))
        {
            getTreeStack().addToNotUsedVariables(variableName);
            return null;
        }
        try
        {
            CommonTree exprTree = (CommonTree) statement.getChild(1); // EXPRESSION
            CommonTree doStatement = (CommonTree) exprTree.getFirstChildWithType(26); //DB
            Long formID = Long.valueOf(doStatement.getChild(0).getText()); //REF FORM ID
            NView refForm = reference.getSymbolTable().getNView(formID);
            // The CPA binding type is what iterateReferrals checks when comparing existing
            // bindings.
            ValueInterface valObj = new ExternalValueObject(refForm);
            if(isExistingNViewVariable(formID, variableName))
            {
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj );
            }
            CommonTree criteriaTree = (CommonTree) doStatement.getFirstChildWithType(8);
            CommonTree sortAndRangeTree = (CommonTree) exprTree.getFirstChildWithType(39);
            if(sortAndRangeTree != null)
            {
                CommonTree rangeTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
                if(rangeTree != null) {
                    CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                    analyzeExpression((CommonTree) fromTree.getChild(0));  // from
                    CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                    if (toTree != null) {
                        analyzeExpression((CommonTree) toTree.getChild(0)); //to
                    }
                }
            }
            QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
            analyzeCriteria(criteriaTree);
            // Right and left sides are converted only after criteria analysis.
            DelugeExpression rightExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(1),reference);
            DelugeExpression leftExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statement.getChild(0),reference);
            SelectStatement fetchState = new SelectStatement(leftExpr, rightExpr, variableName, statement.getLine());
            fetchState.setQueryFormer(qryFormer);
            boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
            if(!isStatementNeed)
            {
                return null;
            }
            return fetchState;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE," Select Statement Analyzer issue :: ", ex);
        }
        return null;
    }

    //try{alert('healthy'); } catch(alert e){alert(''+ e);}
    public RecoverStatement analyzeRecoverStatement(CommonTree statementTree) throws Exception
    {
        // The statement wraps the whole try/catch tree; its two layers are filled below when the
        // blocks exist.
        RecoverStatement recoverStatement = new RecoverStatement(statementTree);
        // The enclosing looping flag applies only to the catch block; the try block is always
        // analyzed as looping.
        boolean isLooping = reference.isLooping();
        CommonTree tryBlock = (CommonTree) statementTree.getFirstChildWithType(193);
        // A try part with exactly one child holds the type 6 block, which the workflow analyzer
        // turns into a transaction.
        if(tryBlock.getChildCount() == 1)
        {
            tryBlock = (CommonTree) tryBlock.getFirstChildWithType(6);
            Transaction transaction = getWfAnalyzer().analyzeTree(tryBlock, true);
            recoverStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
        }
        CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
        // A catch part with two children holds the type 197 block, whose type 6 child is the catch
        // body; with fewer children no catch layer is set.
        if(catchBlock.getChildCount() == 2)
        {
            CommonTree blockTree = (CommonTree) catchBlock.getFirstChildWithType(197);
            catchBlock = (CommonTree) blockTree.getFirstChildWithType(6);
            Transaction transaction = getWfAnalyzer().analyzeTree(catchBlock, isLooping);
            recoverStatement.setCatchTrasactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
        }
        return recoverStatement;
    }

    public RecoverStatement analyzeRecoverStatementForExpr(CommonTree statementTree) throws Exception
    {
        // Builds the statement after both blocks are analyzed, from the catch variable name and
        // the line.
        boolean isLooping = reference.isLooping();
        CommonTree tryBlock = (CommonTree) statementTree.getFirstChildWithType(193);
        // Transactions stay null when a block is missing and are passed to createTransactionLayer
        // as null.
        Transaction tryTransaction = null;
        if(tryBlock.getChildCount() == 1)
        {
            tryBlock = (CommonTree) tryBlock.getFirstChildWithType(6);
            tryTransaction = getWfAnalyzer().analyzeTree(tryBlock, true);
        }
        Transaction catchTransaction = null;
        CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
        // The catch variable is read from the first child of the type 196 node before the block
        // check, so that node must exist even when the catch has no body.
        String catchVarName =  catchBlock.getFirstChildWithType(196).getChild(0).getText();
        if(catchBlock.getChildCount() == 2)
        {
            CommonTree blockTree = (CommonTree) catchBlock.getFirstChildWithType(197);
            catchBlock = (CommonTree) blockTree.getFirstChildWithType(6);
            catchTransaction = getWfAnalyzer().analyzeTree(catchBlock, isLooping);
        }
        RecoverStatement recoverStatement = new RecoverStatement(catchVarName, statementTree.getLine());
        // Both layers are set unconditionally, using whatever createTransactionLayer returns for a
        // null transaction.
        recoverStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(tryTransaction));
        recoverStatement.setCatchTrasactionLayer(getWfAnalyzer().createTransactionLayer(catchTransaction));
        return recoverStatement;
    }

    public ShareTask analyzeShareTask(CommonTree statementTree)
    {
        // isShare is true only for the exact text share.
        boolean isShare = statementTree.getText().equals("share");
        CommonTree shareTaskTree = (CommonTree) statementTree.getChild(0);
        String shareType = shareTaskTree.getText();
        // Application shares analyze the first child; other shares with more than one child
        // analyze the second child.
        CommonTree expressionTree = (CommonTree) shareTaskTree.getChild(0);
        if(!shareType.equals("application") && shareTaskTree.getChildCount() > 1)
        {
            expressionTree = (CommonTree) shareTaskTree.getChild(1);
        }
        ShareTask shareTask = new ShareTask(statementTree, isShare);
        // The statement is built before analysis, but analysis still records the variables used in
        // the share target.
        analyzeExpression(expressionTree);
        return shareTask;
    }

    public ShareTask analyzeShareTaskForExpr(CommonTree statementTree)
    {
        // Same selection of the analyzed child as analyzeShareTask.
        boolean isShare = statementTree.getText().equals("share");
        CommonTree shareTaskTree = (CommonTree) statementTree.getChild(0);
        String shareType = shareTaskTree.getText();
        CommonTree expressionTree = (CommonTree) shareTaskTree.getChild(0);
        if(!shareType.equals("application") && shareTaskTree.getChildCount() > 1)
        {
            expressionTree = (CommonTree) shareTaskTree.getChild(1);
        }
        analyzeExpression(expressionTree);
        Long compId = null;
        CommonTree shareToTree = (CommonTree) shareTaskTree.getChild(0);
        // with two children, the first one holds the component id and the second the share target
        if(!shareType.equals("application") && shareTaskTree.getChildCount() > 1)
        {
            // For non-application shares with two children, the first child's text must parse as a
            // long component id and the second child is the share target.
            compId = Long.parseLong(shareToTree.getText());
            shareToTree = (CommonTree) shareTaskTree.getChild(1);
        }
        // Application shares, and shares with a single child, keep the first child as target with
        // a null component id.
        DelugeExpression shareToExpr = TreeToExpressionConverter.convertToExpression(shareToTree,reference);
        ShareTask.ShareTaskInfo shareTaskInfo = new ShareTask.ShareTaskInfo(shareType,compId,shareToExpr);
        return new ShareTask(null,statementTree.getLine(), shareTaskInfo, isShare);
    }
    /**
     * Local references are the only check here; referrals are tested separately with hasReferral.
     */
    private boolean hasReference(String variableName)
    {
        return getTreeStack().hasLocalReference(variableName);
    }

    /**
     * Builds a select on the form's primary key equal to paramVal, lets iterateReferrals add what
     * the variable's uses need, and returns null when nothing refers to the variable; the form
     * must exist since getPk is called on it.
     */
    public QueryFormer formQueryFormerForFunctionParam(Long formID, String variableName, Object paramVal) throws Exception
    {
        NView refForm = reference.getSymbolTable().getNView(formID);
        QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
        // The primary key criteria are set before the walk, so the walk only adds columns, range
        // and fetch-all marks.
        qryFormer.setCriteriaMap(refForm.getPk(), paramVal);
        boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
        if(isStatementNeed)
        {
            return qryFormer;
        }
        return null;
    }

    public SelectQuery formQueryForFunctionParam(Long formID, String variableName, Object paramVal, ExecutionReferencer referencer) throws Exception
    {
        // Same as formQueryFormerForFunctionParam, with the form required by getPk.
        NView refForm = reference.getSymbolTable().getNView(formID);
        QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, ((refForm != null) ? refForm.getFormID() : null) );
        qryFormer.setCriteriaMap(refForm.getPk(), paramVal);
        boolean isStatementNeed = iterateReferrals(variableName, qryFormer, false, null);
        // The SelectQuery is created before the reference check and dropped when the variable is
        // not referred to.
        SelectQuery qryObj = qryFormer.createSelectQuery(referencer);
        if(isStatementNeed)
        {
            return qryObj;
        }
        return null;
    }


	/***
	 * Recursive method to get inner fields of referrals
	 * @param refVarName     : variable name in the deluge script
	 * @param qryFormer      : query object of previous level
	 * @param hasCollection  : previous level forced to fetch all records or not
	 * @param statement
	 * @return  false if object need not be calculated otherwise true 
	 * 			Why because for some statement assigned variable might not be used 
	 * 			eg. for loop, update statement etc..
	 * @throws Exception 
	 */	
	private boolean iterateReferrals(String refVarName, QueryFormer qryFormer, boolean hasCollection, DelugeStatement statement) throws Exception {
		// Reads the statements registered under the variable and its column list, then marks the
		// variable as iterated so assignment chains are walked only once.
		List<DelugeStatement> qryObjects = getTreeStack().getReferalQuyerObjects(refVarName);
		ColumnReferencer columnReferencer = getTreeStack().getColumnsList(refVarName);
		getTreeStack().addToIteratedVariables(refVarName);
	
		boolean hasReference = false;
		// Column collection use or aggregate use forces the fetch-all mark at the end of the walk.
		boolean isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
		boolean varLocalReference = getTreeStack().hasLocalReference(refVarName) ;
		// isCollection is true when the caller forced a collection, otherwise it follows the
		// variable's local use; when it stays false the query is limited to one row at the end.
		boolean isCollection = !hasCollection ? varLocalReference : hasCollection;
	
		NView refForm = null ;
		NViewComponent refComp = null ;
		try{
			WorkflowResult workflowStack = getTreeStack().getWorkflowStack();
		
			ValueInterface valObj ;
			// refForm and refComp describe the variable's bound form and component; for a variable
			// not on the workflow stack both stay null.
			if (workflowStack.hasVariable(refVarName)) {
				refForm = workflowStack.getReferenceForm(refVarName);
				refComp = workflowStack.getValueObject(refVarName).getNViewComponent() ;
			}			
			
			// The result is true once the variable has any referral, local use, aggregate use or
			// registered statement.
			if (getTreeStack().hasReferral(refVarName) || getTreeStack().hasLocalReference(refVarName) || getTreeStack().hasAggregateTask(refVarName)) 
			{
				hasReference = Boolean.TRUE;
			}
			
			// Each registered statement is handled according to its class; statements of other
			// classes are skipped.
			if (qryObjects != null) {
				hasReference = true;
				
				for (int statementInd = 0; statementInd < qryObjects.size(); statementInd++) {
				// lkpRefForm starts from the variable's form for each statement and is narrowed by
				// the lookups along that statement's path.
				NView lkpRefForm = refForm;
	
				DelugeStatement statementObj = qryObjects.get(statementInd);
	
					if (statementObj instanceof UpdateStatement) {
					
						UpdateStatement statementInfo = (UpdateStatement) statementObj;
						
						QueryFormer qryFormersample;
						// An update with its own former keeps it and logs a severe entry naming
						// the variable.
						if(statementInfo.getQueryFormer() != null) 
						{
							LOGGER.log(Level.SEVERE, "UpdateStatement with queryFormer for variable: {0}", refVarName);
							qryFormersample = statementInfo.getQueryFormer();
							// An existing update query is reused, but its form ID is overwritten
							// with the caller's form when there is one.
							if (qryFormer != null)
								qryFormersample.setFormID(qryFormer.getFormID());
						}	
						else 
						{
							// An update without a former gets a new UPDATE former for the caller's
							// form, or for no form when the caller has none.
							qryFormersample = new QueryFormer(QueryFormer.QueryType.UPDATE, qryFormer != null ? qryFormer.getFormID() : null);
							statementInfo.setQueryFormer(qryFormersample);
						}
					
						// lkpRefForm must be set here; its primary key becomes the update's
						// criteria column.
						String pkColumn = lkpRefForm.getPk();
						
						// Every column id the update writes must be a field of lkpRefForm.
						HashMap<Long, Object> columns = statementInfo.getColumnsToBeUpdated();
						Iterator<Long> idsList =columns.keySet().iterator();
						
						while (idsList.hasNext()) 
						{
							
							Long updColID = idsList.next();
							
							NViewComponent updComp = lkpRefForm.getNViewCompDetail(updColID);
							
							// A lookup without a relation table moves the update to the referenced
							// form and its primary key; later columns keep using the original form
							// for their lookup.
							if (updComp.isLookup() && updComp.getRelTableName() == null) {
								NView compRefForm = updComp.getRefNView();
								qryFormersample.setFormID(compRefForm.getFormID());
								pkColumn = compRefForm.getPk();
							} else if(updComp.isGroupField()){
								
								// The column list is reread for group fields, since it may have
								// changed since the start of the walk.
								columnReferencer = getTreeStack().getColumnsList(refVarName);
							}
							
							// Fields the external executor reports as referred by the updated
							// column are added as direct referrals, so the select includes them
							// too.
							List<Long> referredColumns = reference.getExternalExecutor().getReferredFields(updColID);
							for(Long compId : referredColumns) {
								getTreeStack().addDirectReferrals(refVarName, compId, compId);
							}
							
							// After adding referrals the column list is reread, because it may
							// have been created by those additions.
							if(!referredColumns.isEmpty()) {
								columnReferencer = getTreeStack().getColumnsList(refVarName);
							}
	
							// The column list is handed to the caller's statement, which only
							// takes it when that statement is an assignment.
							addcolref(statement, columnReferencer);
						}
						
						try {
							// The criteria are set on the primary key with a null value; a failure
							// is only logged.
							qryFormersample.setCriteriaMap(pkColumn, null);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, e.getMessage());
						}

					} else if (statementObj instanceof RecordIterator) {
	
						// A record loop over this variable forces collection mode.
						isCollection = true ;
						RecordIterator recIterator = (RecordIterator) statementObj;	
						// When the caller already has a query former the loop reads through it, so
						// the loop's own former and field data collection are switched off.
						if  (qryFormer != null) {	
							recIterator.setFetchFieldDataCollection(false);
							recIterator.setQueryFormer(null);
						}
						else
						{
							// Without a caller former the loop gets a new SELECT former on the
							// current form, which also serves as qryFormer for the rest of this
							// call.
							columnReferencer = getTreeStack().getColumnsList(recIterator.getVariableName());
							qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							recIterator.setQueryFormer(qryFormer);
						}

						/***
						 * FETCH ENDLESS feature in For Loop, Sample for deluge code given below:
						 * SYNTAX: for each <variableName>  in <for each component>(<Deluge Expression>) ; 
						 *  		for each blog in input.Blog_Nums.Blog_Type
						 *  		Delete blog ;
						 * 
						 */
						
						QueryFormer qryFormersample = qryFormer;
						 
						// With a type 191 source, the first children are followed downwards while
						// each id names a lookup or subform, moving lkpRefForm to the referenced
						// form; a plain field stops the descent.
						CommonTree expressionTree = recIterator.getExpressionTree();
						if (expressionTree != null) 
						{
							if (expressionTree.getType() == 191) 
							{	
								// The collection flags are recomputed for this source, with a
								// forced collection from the caller winning.
								isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
								varLocalReference = getTreeStack().hasLocalReference(refVarName) ;
								isCollection = !hasCollection ? varLocalReference : true;		

								CommonTree tempTree = (CommonTree) expressionTree.getChild(0);
								while (tempTree != null && tempTree.getChildCount() > 0) 
								{
									tempTree = (CommonTree) tempTree.getChild(0);
									// Each id is resolved on the current lkpRefForm, which must
									// hold it; for example a first id naming a lookup to form B
									// switches lkpRefForm to B.
									NViewComponent  tempNViewComponent = lkpRefForm.getNViewCompDetail(Long.valueOf(tempTree.toString()));
									if (tempNViewComponent.isLookup() || tempNViewComponent.isSubForm()) 
									{
										lkpRefForm = tempNViewComponent.getRefNView();										
									}
									else 
									{
										break;
									}
								}
								
								// The loop's former is replaced by one on the form where the
								// descent stopped.
								qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
								recIterator.setQueryFormer(qryFormersample);
							}
						}
						
						else if (recIterator.getSourceExpression() != null && recIterator.getSourceExpression() instanceof DotExpression) 
						{
							// The expression-flow iterators carry a DotExpression instead of a
							// tree, and its members are followed the same way.
							DotExpression sourceExpr = (DotExpression) recIterator.getSourceExpression();
							
							isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
							varLocalReference = getTreeStack().hasLocalReference(refVarName) ;
							isCollection = !hasCollection ? varLocalReference : true;	
							
							DotExpression.Member tempNode = sourceExpr.getChild(0);
							while (tempNode != null && tempNode.getChildCount()>0)
							{
								tempNode = tempNode.getChild(0);
								NViewComponent  tempNViewComponent = lkpRefForm.getNViewCompDetail(Long.valueOf(tempNode.toString()));
								if (tempNViewComponent.isLookup() || tempNViewComponent.isSubForm()) 
								{
									lkpRefForm = tempNViewComponent.getRefNView();
								}
								else {
									break;
								}
							}
							qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							recIterator.setQueryFormer(qryFormersample);
						}
							
						// The loop variable is bound to the resolved form when it has no value
						// object yet.
						valObj = workflowStack.getValueObject(recIterator.getVariableName());
						if (valObj == null) 
						{
							workflowStack.addVariable(recIterator.getVariableName(), LocalValueObject.getInstance(lkpRefForm));
						}
						
						// The loop variable's own referrals are walked in collection mode into the
						// loop's former.
						iterateReferrals(recIterator.getVariableName(), qryFormersample, true, statement);
	
					} 
					else if (statementObj instanceof com.zoho.deluge.v1.statements.RecordIterator) 
					{
	
						// The v1 iterator follows the same steps, binds an ExternalValueObject and
						// attaches the column list after the recursion.
						isCollection = true;
	
						com.zoho.deluge.v1.statements.RecordIterator recIterator = (com.zoho.deluge.v1.statements.RecordIterator) statementObj;
	
						// A caller former switches the v1 loop's own former off, as for the
						// tree-based iterator.
						if (qryFormer != null) 
						{
							recIterator.setFetchFieldDataCollection(false);
							recIterator.setQueryFormer(null);
						} 
						else 
						{
							columnReferencer = getTreeStack().getColumnsList(recIterator.getVariableName());
							qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							recIterator.setQueryFormer(qryFormer);
						}
					
						/***
						 * FETCH ENDLESS feature in For Loop, Sample for deluge code given below: SYNTAX: for each <variableName>  in
						 * <for each component>(<Deluge Expression>) ; for each blog in input.Blog_Nums.Blog_Type Delete blog ;
						 * 
						 */
					
						QueryFormer qryFormersample = qryFormer;
					
						CommonTree expressionTree = recIterator.getExpressionTree();
					
						if (expressionTree != null) 
						{
							if (expressionTree.getType() == 191) 
							{
								isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
								varLocalReference = getTreeStack().hasLocalReference(refVarName);
								isCollection = !hasCollection ? varLocalReference : true;
	
								CommonTree tempTree = (CommonTree) expressionTree.getChild(0);
								while (tempTree != null && tempTree.getChildCount() > 0) 
								{
									tempTree = (CommonTree) tempTree.getChild(0);
									NViewComponent tempNViewComponent = lkpRefForm.getNViewCompDetail(Long.valueOf(tempTree.toString()));
									if (tempNViewComponent.isLookup() || tempNViewComponent.isSubForm()) 
									{
										lkpRefForm = tempNViewComponent.getRefNView();
									}
									else 
									{
										break;
									}
								}

								qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
								recIterator.setQueryFormer(qryFormersample);

							}
						}
						else if (recIterator.getSourceExpression() != null && recIterator.getSourceExpression() instanceof DotExpression) 
						{

							DotExpression sourceExpr = (DotExpression) recIterator.getSourceExpression();

							isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
							varLocalReference = getTreeStack().hasLocalReference(refVarName);
							isCollection = !hasCollection ? varLocalReference : true;

							DotExpression.Member tempTree = sourceExpr.getChild(0);
							while (tempTree != null && tempTree.getChildCount() > 0) 
							{
								tempTree = tempTree.getChild(0);
								NViewComponent tempNViewComponent = lkpRefForm.getNViewCompDetail(Long.valueOf(tempTree.toString()));
								if (tempNViewComponent.isLookup() || tempNViewComponent.isSubForm()) 
								{
									lkpRefForm = tempNViewComponent.getRefNView();
								}
								else 
								{
									break;
								}
							}
							qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							recIterator.setQueryFormer(qryFormersample);
						}
											
						// The v1 loop variable is bound only when it has no value object yet.
						valObj = workflowStack.getValueObject(recIterator.getVariableName());
						if (valObj == null) 
						{
							workflowStack.addVariable(recIterator.getVariableName(), new ExternalValueObject(lkpRefForm));
						}
					
						// Collection mode is forced for the loop variable's own walk.
						iterateReferrals(recIterator.getVariableName(), qryFormersample, true, statement);

						// The column list is passed on after the recursion, so columns added by
						// the loop body's referrals are included.
						addcolref(statement, columnReferencer);
	
					} else if (statementObj instanceof AssignmentStatement) 
					{
	
						// An assignment that copies this variable: the target is bound to the same
						// form and walked into the same former, so fields used through the copy
						// are selected too.
						AssignmentStatement assignState = (AssignmentStatement) statementObj;
						
						valObj = workflowStack.getValueObject(assignState.getVariableName());
						// Tree-based assignments are tested on their tree, expression-based ones
						// on their right expression.
						if (assignState.getExpressionTree() != null) 
						{
							CommonTree funcTree = assignState.getExpressionTree();
							// Binding is skipped when the target is already bound, when no form is
							// known, or when the value is a form-related built-in call.
							if (valObj == null && lkpRefForm != null && (funcTree == null || (funcTree.getType() != 29 || (!BuiltInFunctions.isFormRelatedFunction(funcTree.getChild(0).getText()))))) 
							{
								workflowStack.addVariable(assignState.getVariableName(), LocalValueObject.getInstance(lkpRefForm));
							}
						} 
						else 
						{
							if (valObj == null && lkpRefForm != null && (!(assignState.getRightExpression() instanceof FunctionExpression) || !BuiltInFunctions.isFormRelatedFunction(((FunctionExpression) assignState.getRightExpression()).getFunctionName())))
							{
								workflowStack.addVariable(assignState.getVariableName(), LocalValueObject.getInstance(lkpRefForm));
							}
						}
						
						// isIteratedVariables stops endless recursion on cycles such as a = b
						// followed by b = a.
						if (!getTreeStack().isIteratedVariables(assignState.getVariableName())) 
						{
							iterateReferrals(assignState.getVariableName(), qryFormer, true, statement);
						}
	
					} else if (statementObj instanceof com.zoho.deluge.statements.SelectStatement) 
					{
						
						// A select that reads a path from this variable resolves that path to find
						// the form it actually reads.
						com.zoho.deluge.statements.SelectStatement selectStatement = (com.zoho.deluge.statements.SelectStatement) statementObj; 
						
						/***
						 *  selectStatement : 'select' PK | id 'from' for each component '(' da 'where' cl ')'
						 */
						CommonTree expressionTree = selectStatement.getExpressionTree();
						// Only type 191 value trees are resolved here; other trees are handled by
						// the DotExpression test below.
						if (expressionTree != null && expressionTree.getType() == 191) 
						{
							CommonTree fetchEndlessTree = (CommonTree) expressionTree.getChild(0);
							// Path resolution starts from the variable's component when it has
							// one, else from its form.
							long compID = Long.parseLong(fetchEndlessTree.getChild(0).getText());
							NViewComponent nviewComp = refComp != null ? refComp.getNextComponent(compID) : lkpRefForm.getNViewCompDetail(compID);
							
							int childInd = 1;
							// The walk descends with getNextComponent while the current component
							// references a form and ids remain; for example ids 10 and 20, where
							// 10 references form B, end on B's component 20.
							while (nviewComp.getRefNView() != null && childInd < fetchEndlessTree.getChildCount())
							{
								compID = Long.parseLong(fetchEndlessTree.getChild(childInd).getText());
								nviewComp = nviewComp.getNextComponent(compID);
								childInd++;
							} 
							
							// The target form is the referenced form for subforms and lookups, the
							// component's own form for group fields, and null otherwise.
							lkpRefForm = (nviewComp.isSubForm() || nviewComp.isLookup()) ? nviewComp.getRefNView() : (nviewComp.isGroupField() ? nviewComp.getNView() : null);
							
							// A null target falls back to the component's own form without binding
							// the select's variable.
							if(lkpRefForm == null) {
								lkpRefForm = nviewComp.getNView();
							}
							else {
								valObj = workflowStack.getValueObject(selectStatement.getVariableName());
								
								// The select's variable is bound only if unbound and the target of
								// the assignment is not a numeric id; group fields also store the
								// component on the value object.
								if (valObj == null && expressionTree.getParent().getChild(0).getType() != 815  )
								{
									LocalValueObject valueObject = LocalValueObject.getInstance(lkpRefForm);
									if(nviewComp.isGroupField()) {
										valueObject.setNViewComponent(nviewComp);
									}
									workflowStack.addVariable(selectStatement.getVariableName(), valueObject);
								}							
							}
							
							// Each such select gets its own SELECT former, and its variable's
							// referrals are walked into it first when it has any.
							QueryFormer qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							
							if (getTreeStack().hasReferral(selectStatement.getVariableName())) 
							{
								iterateReferrals(selectStatement.getVariableName(), qryFormersample, true, statement);
							}
							
							// The former is attached after the walk, so the select uses the
							// columns the walk added.
							selectStatement.setQueryFormer(qryFormersample);
							
						} 
						else if(selectStatement.getExpression() instanceof DotExpression)
						{
							// Expression-flow selects carry the same path in a DotExpression.
							DotExpression dotExpression = (DotExpression)selectStatement.getExpression();
							DotExpression.Member fetchEndlessNode = dotExpression.getChild(0);
							long compID = Long.parseLong(fetchEndlessNode.getChild(0).getText());
							NViewComponent nviewComp = refComp != null ? refComp.getNextComponent(compID) : lkpRefForm.getNViewCompDetail(compID);
							
							int childInd = 1;
							while (nviewComp.getRefNView() != null && childInd < fetchEndlessNode.getChildCount())
							{
								compID = Long.parseLong(fetchEndlessNode.getChild(childInd).getText());
								nviewComp = nviewComp.getNextComponent(compID);
								childInd++;
							} 
		
							lkpRefForm = (nviewComp.isSubForm() || nviewComp.isLookup()) ? nviewComp.getRefNView() : (nviewComp.isGroupField() ? nviewComp.getNView() : null);
							
							if(lkpRefForm == null) 
							{
								lkpRefForm = nviewComp.getNView();
							}
							else 
							{
								valObj = workflowStack.getValueObject(selectStatement.getVariableName());
								
								// A ReferenceIDExpression left side plays the role of the numeric
								// target check in the tree-based branch.
								if (valObj == null && !(selectStatement.getLeftExpression() instanceof ReferenceIDExpression))
								{
									LocalValueObject valueObject = LocalValueObject.getInstance(lkpRefForm);
									if(nviewComp.isGroupField()) {
										valueObject.setNViewComponent(nviewComp);
									}
									workflowStack.addVariable(selectStatement.getVariableName(), valueObject);
								}							
							}
							
							QueryFormer qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							
							if (getTreeStack().hasReferral(selectStatement.getVariableName())) 
							{
								iterateReferrals(selectStatement.getVariableName(), qryFormersample, true, statement);
							}
							
							selectStatement.setQueryFormer(qryFormersample);
						}

					} 
					else if (statementObj instanceof SelectStatement) 
					{
						// The v1 select is resolved the same way but binds ExternalValueObject and
						// stores no component for group fields.
						SelectStatement selectStatement = (SelectStatement) statementObj; 
						
						/***
						 *  selectStatement : 'select' PK | id 'from' for each component '(' da 'where' cl ')'
						 */
						CommonTree expressionTree = selectStatement.getExpressionTree();
						if (expressionTree != null && expressionTree.getType() == 191) 
						{
							CommonTree fetchEndlessTree = (CommonTree) expressionTree.getChild(0);
							long compID = Long.parseLong(fetchEndlessTree.getChild(0).getText());
							NViewComponent nviewComp = refComp != null ? refComp.getNextComponent(compID) : lkpRefForm.getNViewCompDetail(compID);
							
							int childInd = 1;
							while (nviewComp.getRefNView() != null && childInd < fetchEndlessTree.getChildCount())
							{
								compID = Long.parseLong(fetchEndlessTree.getChild(childInd).getText());
								nviewComp = nviewComp.getNextComponent(compID);
								childInd++;
							} 
							
							lkpRefForm = (nviewComp.isSubForm() || nviewComp.isLookup()) ? nviewComp.getRefNView() : (nviewComp.isGroupField() ? nviewComp.getNView() : null);
							
							if(lkpRefForm == null) {
								lkpRefForm = nviewComp.getNView();
							}
							else {
								valObj = workflowStack.getValueObject(selectStatement.getVariableName());
								
								if (valObj == null && expressionTree.getParent().getChild(0).getType() != 815  )
								{
									// The CPA binding is used for the select's variable.
									workflowStack.addVariable(selectStatement.getVariableName(), new ExternalValueObject(lkpRefForm));
								}							
							}
							
							QueryFormer qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							
							if (getTreeStack().hasReferral(selectStatement.getVariableName())) 
							{
								iterateReferrals(selectStatement.getVariableName(), qryFormersample, true, statement);
							}
							
							selectStatement.setQueryFormer(qryFormersample);
							
						} 
						else if(selectStatement.getExpression() instanceof DotExpression)
						{
							// Expression-flow v1 selects resolve their DotExpression path the same
							// way.
							DotExpression dotExpression = ((DotExpression)selectStatement.getExpression());
							DotExpression.Member fetchEndlessNode = dotExpression.getChild(0);
							long compID = Long.parseLong(fetchEndlessNode.getChild(0).getText());
							NViewComponent nviewComp = refComp != null ? refComp.getNextComponent(compID) : lkpRefForm.getNViewCompDetail(compID);
							
							int childInd = 1;
							while (nviewComp.getRefNView() != null && childInd < fetchEndlessNode.getChildCount()) 
							{
								compID = Long.parseLong(fetchEndlessNode.getChild(childInd).getText());
								nviewComp = nviewComp.getNextComponent(compID);
								childInd++;
							} 
		
							lkpRefForm = (nviewComp.isSubForm() || nviewComp.isLookup()) ? nviewComp.getRefNView() : (nviewComp.isGroupField() ? nviewComp.getNView() : null );
							
							if(lkpRefForm == null) 
							{
								lkpRefForm = nviewComp.getNView();
							}
							else 
							{
								valObj = workflowStack.getValueObject(selectStatement.getVariableName());
								
								if (valObj == null && !(selectStatement.getLeftExpression() instanceof ReferenceIDExpression))
								{
									workflowStack.addVariable(selectStatement.getVariableName(), new ExternalValueObject(lkpRefForm));
								}							
							}
							
							QueryFormer qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							
							if (getTreeStack().hasReferral(selectStatement.getVariableName())) 
							{
								iterateReferrals(selectStatement.getVariableName(), qryFormersample, true, statement);
							}
							
							selectStatement.setQueryFormer(qryFormersample);
						}
					}
				}
	
			}
			// After all statements, a referred or locally used variable has a clone of its column
			// list added to the caller's former, keyed by its form, or by null when unbound.
			if(columnReferencer != null) 
			{
				if ( getTreeStack().hasReferral(refVarName) || getTreeStack().hasLocalReference(refVarName)) 
				{
					hasReference = true ;
					if (qryFormer != null ) 
					{
						// A clone is added, not the variable's own list.
						ColumnReferencer colRef = columnReferencer.CloneColumnReferenecer() ;
						qryFormer.addSelectColumns(refForm != null ? refForm.getFormID() : null, colRef);
					}
				}
			}
			
			// When the query already has sort columns, the form's added-time column is appended as
			// well, so refForm must be set whenever sorting is present.
			if (qryFormer != null && qryFormer.getSortColumns() != null) 
			{
				qryFormer.addSortColumns(refForm.getAddedTimeColumn(), Boolean.TRUE);
			}
	
			// A variable used only as a single record limits the query to range 0 to 1, unless a
			// range was already set.
			if (!isCollection) 
			{
				if (qryFormer != null && !qryFormer.hasRange()) 
				{
					qryFormer.setRange(0, 1);
				}
			}

			// Aggregate or collection use, or any local use, marks the query to fetch all rows;
			// this runs after the one-row step.
			if ((isAggreateOrGetAllUsed || varLocalReference) && qryFormer != null) 
			{
				qryFormer.markAllRowsToFetched();
			}
		} 
		catch (Exception ex) 
		{
			// Failures are logged with the variable name and rethrown, so callers such as the
			// select analyzers decide how to handle them.
			LOGGER.log(Level.SEVERE,"Issue with iterateReferrals :: refVarName :: "+refVarName, ex);
			throw ex;
		}
		// True tells callers the variable is used and its statement must be kept.
		return hasReference;
	}


    /**
     * Only assignments carry column lists; other statements and a null list are left unchanged.
     */
    private void addcolref(DelugeStatement statement, ColumnReferencer columnReferencer) {
        if (statement instanceof AssignmentStatement && columnReferencer != null) {
            ((StatementImpl) statement).setColrefs(columnReferencer);
        }
    }

    /**
     * Each child of the type 231 content node is analyzed through its first child; a type 244
     * child is also walked argument by argument first, so its inner values are recorded.
     */
    public InvokeUrlTask analyzeInvokeUrlTask(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(231);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                // analyzeURLContent runs before the child's own first value is analyzed.
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        // The task keeps the tree and reads its options at run time.
        return new InvokeUrlTask(variableName, statement);
    }

    /**
     * Same analysis as analyzeInvokeUrlTask; afterwards every option is converted into the
     * InvokeUrlInfo.
     */
    public InvokeUrlTask analyzeInvokeUrlTaskForExprFlow(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(231);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        // Options are optional children of the invoke node; each option's value is its first child
        // and a missing option gives null.
        CommonTree invokeUrlTree = (CommonTree) statement.getChild(0);
        // The first InvokeUrlInfo flag is true when the statement has a type 230 child.
        boolean isSdpod = statement.getFirstChildWithType(230) != null;
        // A type 244 child is required here; its type 239, 275 and 276 children give the url,
        // service name and path.
        CommonTree urlContent = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
        CommonTree urlTree = urlContent.getFirstChildWithType(239) != null ? (CommonTree) urlContent.getFirstChildWithType(239).getChild(0) : null;
        DelugeExpression urlExpression = urlTree == null ? null : TreeToExpressionConverter.convertToExpression(urlTree, reference);

        CommonTree serviceNameTree = urlContent.getFirstChildWithType(275) != null ? (CommonTree) urlContent.getFirstChildWithType(275).getChild(0) : null;
        DelugeExpression serviceNameExpression = serviceNameTree == null ? null : TreeToExpressionConverter.convertToExpression(serviceNameTree,reference);
        CommonTree pathTree = urlContent.getFirstChildWithType(276) != null ? (CommonTree) urlContent.getFirstChildWithType(276).getChild(0) : null;
        DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree,reference);
        CommonTree typeTree = invokeUrlTree.getFirstChildWithType(247) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(247).getChild(0) : null;
        // The request type defaults to GET and is upper-cased otherwise.
        String typeString = typeTree == null ? "GET" : typeTree.getText().toUpperCase();
        CommonTree requestMapTree = invokeUrlTree.getFirstChildWithType(242) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(242).getChild(0) : null;
        DelugeExpression requestMapExpression = requestMapTree == null ? null : TreeToExpressionConverter.convertToExpression(requestMapTree,reference);
        CommonTree contentTypeTree = invokeUrlTree.getFirstChildWithType(253) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(253).getChild(0) : null;
        DelugeExpression contentTypeExpression = contentTypeTree == null ? null : TreeToExpressionConverter.convertToExpression(contentTypeTree,reference);
        CommonTree bodyTree = invokeUrlTree.getFirstChildWithType(246) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(246).getChild(0) : null;
        DelugeExpression bodyExpression = bodyTree == null ? null : TreeToExpressionConverter.convertToExpression(bodyTree,reference);
        CommonTree headerMapTree = invokeUrlTree.getFirstChildWithType(243) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(243).getChild(0) : null;
        DelugeExpression headerExpression = headerMapTree == null ? null : TreeToExpressionConverter.convertToExpression(headerMapTree,reference);
        CommonTree detailedTree = invokeUrlTree.getFirstChildWithType(249) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(249).getChild(0) : null;
        DelugeExpression detailedExpression = detailedTree == null ? null : TreeToExpressionConverter.convertToExpression(detailedTree,reference);
        CommonTree responseDecodingTree = invokeUrlTree.getFirstChildWithType(255) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(255).getChild(0) : null;
        DelugeExpression responseDecodingExpression = responseDecodingTree == null ? null : TreeToExpressionConverter.convertToExpression(responseDecodingTree,reference);
        CommonTree responseFormatTree = invokeUrlTree.getFirstChildWithType(254) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(254).getChild(0) : null;
        // The response format is kept as raw text, not converted.
        String respFormat = responseFormatTree == null ? null : responseFormatTree.getText();
        CommonTree fileTree = invokeUrlTree.getFirstChildWithType(250) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(250).getChild(0) : null;
        DelugeExpression fileExpression = fileTree == null ? null : TreeToExpressionConverter.convertToExpression(fileTree,reference);
        CommonTree connectionTree = invokeUrlTree.getFirstChildWithType(60) != null ? (CommonTree) invokeUrlTree.getFirstChildWithType(60).getChild(0) : null;
        DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree,reference);
        // The argument order here must match the InvokeUrlInfo constructor exactly.
        InvokeUrlTask.InvokeUrlInfo invokeUrlInfo = new InvokeUrlTask.InvokeUrlInfo(isSdpod,urlExpression,serviceNameExpression,pathExpression,typeString,requestMapExpression,contentTypeExpression,bodyExpression,headerExpression,detailedExpression,responseDecodingExpression,respFormat,fileExpression,connectionExpression);
        return new InvokeUrlTask(variableName, invokeUrlInfo,statement.getLine());
    }

    /**
     * Each child of the type 234 content node has its first child analyzed; the task keeps the
     * tree.
     */
    public InvokeApiTask analyzeInvokeApiTask(String variableName, CommonTree statement) {
        CommonTree invokeApiContentTree = (CommonTree) statement.getFirstChildWithType(234);
        if (invokeApiContentTree != null) {
            for (int argInd = 0; argInd < invokeApiContentTree.getChildCount(); argInd++) {
                analyzeExpression((CommonTree) invokeApiContentTree.getChild(argInd).getChild(0));
            }
        }
        return new InvokeApiTask(variableName, statement);
    }

    /**
     * Same analysis as analyzeInvokeApiTask, followed by conversion of every option.
     */
    public InvokeApiTask analyzeInvokeApiTaskForExprFlow(String variableName, CommonTree statement) {
        CommonTree invokeApiContentTree = (CommonTree) statement.getFirstChildWithType(234);
        if (invokeApiContentTree != null) {
            for (int argInd = 0; argInd < invokeApiContentTree.getChildCount(); argInd++) {
                analyzeExpression((CommonTree) invokeApiContentTree.getChild(argInd).getChild(0));
            }
        }
        CommonTree invokeApiTree = (CommonTree) statement.getChild(0);
        // The type 275 value must parse as a long service id; without that child the id is null.
        Long serviceID = invokeApiTree.getFirstChildWithType(275) != null ? Long.valueOf(Long.parseLong(invokeApiTree.getFirstChildWithType(275).getChild(0).getText())) : null;
        CommonTree pathTree = invokeApiTree.getFirstChildWithType(276) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(276).getChild(0) : null;
        DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree,reference);
        CommonTree typeTree = invokeApiTree.getFirstChildWithType(247) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(247).getChild(0) : null;
        String typeString = typeTree == null ? null : typeTree.getText().toUpperCase();
        CommonTree requestMapTree = invokeApiTree.getFirstChildWithType(242) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(242).getChild(0) : null;
        DelugeExpression requestMapExpression = requestMapTree == null ? null : TreeToExpressionConverter.convertToExpression(requestMapTree,reference);
        CommonTree bodyTree = invokeApiTree.getFirstChildWithType(246) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(246).getChild(0) : null;
        DelugeExpression bodyExpression = bodyTree == null ? null : TreeToExpressionConverter.convertToExpression(bodyTree,reference);
        // Unlike the other options, the type 243 header node is converted as a whole rather than
        // through its first child.
        CommonTree headerMapTree = (CommonTree) invokeApiTree.getFirstChildWithType(243);
        DelugeExpression headerExpression = headerMapTree == null ? null : TreeToExpressionConverter.convertToExpression(headerMapTree,reference);
        CommonTree responseDecodingTree = invokeApiTree.getFirstChildWithType(255) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(255).getChild(0) : null;
        DelugeExpression responseDecodingExpression = responseDecodingTree == null ? null : TreeToExpressionConverter.convertToExpression(responseDecodingTree,reference);
        CommonTree responseFormatTree = invokeApiTree.getFirstChildWithType(254) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(254).getChild(0) : null;
        // The type defaults to null, upper-cased when given, and the response format defaults to
        // DEFAULT.
        String respFormat = responseFormatTree == null ? "DEFAULT" : responseFormatTree.getText();
        CommonTree connectionTree = invokeApiTree.getFirstChildWithType(60) != null ? (CommonTree) invokeApiTree.getFirstChildWithType(60).getChild(0) : null;
        DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree,reference);
        InvokeApiTask.InvokeApiInfo invokeApiInfo = new InvokeApiTask.InvokeApiInfo(serviceID, pathExpression, typeString, requestMapExpression, bodyExpression, headerExpression, responseDecodingExpression, respFormat, connectionExpression);
        return new InvokeApiTask(variableName, invokeApiInfo,statement.getLine());
    }

    /**
     * Same analysis pattern as the URL task, using the type 227 content node.
     */
    public InvokeIntegrationTask analyzeInvokeIntegrationTask(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(227);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        return new InvokeIntegrationTask(variableName, statement);
    }

    /**
     * Same analysis, then the options are converted into an InvokeIntegrationInfo.
     */
    public InvokeIntegrationTask analyzeInvokeIntegrationTaskForExprFlow(String variableName, CommonTree statement) {
        CommonTree urlContentTree = (CommonTree) statement.getFirstChildWithType(227);
        if (urlContentTree != null) {
            for (int argInd = 0; argInd < urlContentTree.getChildCount(); argInd++) {
                if (urlContentTree.getChild(argInd).getType() == 244)
                    analyzeURLContent((CommonTree) urlContentTree.getChild(argInd));
                analyzeExpression((CommonTree) urlContentTree.getChild(argInd).getChild(0));
            }
        }
        // A type 244 child is required, as in the URL flow.
        CommonTree invokeIntegTree = (CommonTree) statement.getChild(0);
        CommonTree urlContent = (CommonTree) invokeIntegTree.getFirstChildWithType(244);
        CommonTree urlTree = urlContent.getFirstChildWithType(239) != null ? (CommonTree) urlContent.getFirstChildWithType(239).getChild(0) : null;
        DelugeExpression urlExpression = urlTree == null ? null : TreeToExpressionConverter.convertToExpression(urlTree, reference);
        CommonTree serviceNameTree = urlContent.getFirstChildWithType(275) != null ? (CommonTree) urlContent.getFirstChildWithType(275).getChild(0) : null;
        DelugeExpression serviceNameExpression = serviceNameTree == null ? null : TreeToExpressionConverter.convertToExpression(serviceNameTree,reference);
        CommonTree pathTree = urlContent.getFirstChildWithType(276) != null ? (CommonTree) urlContent.getFirstChildWithType(276).getChild(0) : null;
        DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree,reference);
        CommonTree typeTree = invokeIntegTree.getFirstChildWithType(247) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(247).getChild(0) : null;
        // The type keeps its original case here, unlike the URL and API flows.
        String type = typeTree == null ? null : typeTree.getText();
        CommonTree requestMapTree = invokeIntegTree.getFirstChildWithType(242) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(242).getChild(0) : null;
        DelugeExpression requestMapExpression = requestMapTree == null ? null : TreeToExpressionConverter.convertToExpression(requestMapTree,reference);
        CommonTree bodyTree = invokeIntegTree.getFirstChildWithType(246) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(246).getChild(0) : null;
        DelugeExpression bodyExpression = bodyTree == null ? null : TreeToExpressionConverter.convertToExpression(bodyTree,reference);
        CommonTree bodyTypeTree = invokeIntegTree.getFirstChildWithType(245) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(245).getChild(0) : null;
        String bodyType = bodyTypeTree == null ? null : bodyTypeTree.getText();
        CommonTree headerMapTree = invokeIntegTree.getFirstChildWithType(243) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(243).getChild(0) : null;
        DelugeExpression headerExpression = headerMapTree == null ? null : TreeToExpressionConverter.convertToExpression(headerMapTree,reference);
        CommonTree responseFormatTree = invokeIntegTree.getFirstChildWithType(254) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(254).getChild(0) : null;
        // The response format defaults to NONE, and the type 245 body type stays raw text.
        String responseFormat = responseFormatTree == null ? "NONE" : responseFormatTree.getText();
        CommonTree connectionTree = invokeIntegTree.getFirstChildWithType(60) != null ? (CommonTree) invokeIntegTree.getFirstChildWithType(60).getChild(0) : null;
        DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree,reference);
        InvokeIntegrationTask.InvokeIntegrationInfo invokeIntegrationInfo = new InvokeIntegrationTask.InvokeIntegrationInfo(urlExpression, serviceNameExpression, pathExpression, type, requestMapExpression, bodyExpression, bodyType, headerExpression, responseFormat, connectionExpression);
        return new InvokeIntegrationTask(variableName,invokeIntegrationInfo,statement.getLine());
    }

    /**
     * The type 703 child is required; its first child is the file, and each argument under the
     * type 33 node is analyzed.
     */
    public ExecuteShellScriptTask analyzeExecuteShellScriptTask(String variableName, CommonTree statement) {
        CommonTree file = (CommonTree) statement.getFirstChildWithType(703);
        CommonTree argsTree = (CommonTree) statement.getFirstChildWithType(33);
        analyzeExpression((CommonTree) file.getChild(0));
        if(argsTree != null) {
            // getChildren is only called when the argument node exists.
            for (Object child : argsTree.getChildren()) {
                analyzeExpression((CommonTree) child);
            }
        }
        return new ExecuteShellScriptTask(variableName, statement);
    }

    /**
     * Same analysis as analyzeExecuteShellScriptTask.
     */
    public ExecuteShellScriptTask analyzeExecuteShellScriptTaskForExpFlow(String variableName, CommonTree statement) {
        CommonTree fileTree = (CommonTree) statement.getFirstChildWithType(703);
        CommonTree argsTree = (CommonTree) statement.getFirstChildWithType(33);
        analyzeExpression((CommonTree) fileTree.getChild(0));
        if(argsTree != null){
            for (Object child : argsTree.getChildren()) {
                analyzeExpression((CommonTree) child);
            }
        }
        DelugeExpression fileExpression = TreeToExpressionConverter.convertToExpression((CommonTree) fileTree.getChild(0),reference);
        // Only the first argument is converted into the task info.
        DelugeExpression argsExpression = argsTree != null ? TreeToExpressionConverter.convertToExpression((CommonTree) argsTree.getChild(0),reference) : null;
        ExecuteShellScriptTask.ExecuteShellScriptTaskInfo executeShellScriptTaskInfo = new ExecuteShellScriptTask.ExecuteShellScriptTaskInfo(fileExpression,argsExpression);
        return new ExecuteShellScriptTask(variableName, executeShellScriptTaskInfo,statement.getLine());
    }

    /**
     * Each child's first child is analyzed, so every option value inside the URL content records
     * its variables.
     */
    public void analyzeURLContent(CommonTree urlContent) {
        for (int argInd = 0; argInd < urlContent.getChildCount(); argInd++) {
            analyzeExpression((CommonTree) urlContent.getChild(argInd).getChild(0));
        }
    }


    /**
     * Builds an insert for the form whose id is child 0. Each type 16 field must start with a
     * numeric id; otherwise an ExecutionException is thrown and passed through, while any other
     * failure is logged and gives null.
     */
    public InsertStatement analyzeInsertStatement(String variableName, CommonTree statement) {
        InsertStatement instStatement = null;
        try {
            // The form id text must be numeric, otherwise the failure is logged and null is
            // returned.
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            HashMap<Long, Long> groupFormComps = new HashMap<>();
            // Fields are processed in tree order; a later field with the same key replaces an
            // earlier value in the map.
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                // The field check raises the fieldNotPresentCause error with the field's line.
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                // The value is reread after analysis, since analysis can replace it.
                valTree = (CommonTree) fieldTree.getChild(1);
                // For a group field with a sub-id child the value is stored under the sub-id and
                // the sub-id is mapped back to the group, e.g. group 7 with sub 71 stores under 71
                // and maps 71 to 7; refForm must exist here.
                if (refForm.getNViewCompDetail(formCompID).isGroupField() && fieldTree.getChild(0).getChild(0) != null) {
                    Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                    groupFormComps.put(subVarID, formCompID);
                    formCompID = subVarID;
                }
                // Keys are field ids, or sub-ids for group parts.
                formComps.put(formCompID, valTree);
            }
            instStatement = new InsertStatement(statement, formID, formComps, variableName, groupFormComps);
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            // ExecutionExceptions are rethrown unchanged so the field error reaches the user.
            throw eex;
        } catch (Exception ex) {
            // Other failures only log, and the caller receives null.
            LOGGER.log(Level.SEVERE, "Exception in analyzeInsertStatement", ex);
        }
        return instStatement;
    }

    /**
     * Same as analyzeInsertStatement, but each value is stored as an expression converted after
     * analysis.
     */
    public InsertStatement analyzeInsertStatementForExpr(String variableName, CommonTree statement) {
        InsertStatement instStatement = null;
        try {
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            HashMap<Long, Long> groupFormComps = new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                valTree = (CommonTree) fieldTree.getChild(1);
                if (refForm.getNViewCompDetail(formCompID).isGroupField() && fieldTree.getChild(0).getChild(0) != null) {
                    Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                    groupFormComps.put(subVarID, formCompID);
                    formCompID = subVarID;
                }
                // Conversion follows analysis so rewrites are included.
                formComps.put(formCompID, TreeToExpressionConverter.convertToExpression(valTree, reference));
            }
            instStatement = new InsertStatement(formID, formComps, variableName, groupFormComps, statement.getLine());
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in analyzeInsertStatementForExpr", ex);
        }
        return instStatement;
    }

    /**
     * CPA insert: group values are nested per group rather than flattened, and
     * non-ExecutionException failures are logged at INFO and give null.
     */
    public com.zoho.deluge.v1.statements.InsertStatement analyzeCPAInsertStatement(String variableName, CommonTree statement) {
        com.zoho.deluge.v1.statements.InsertStatement instStatement = null;
        try {
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                valTree = (CommonTree) fieldTree.getChild(1);
                // For group fields with sub-ids, formComps maps the group id to a map of sub-id to
                // value, so several parts of one group accumulate; e.g. group 7 with subs 71 and
                // 72 gives 7 mapped to {71, 72}.
                if (refForm.getNViewCompDetail(formCompID).isGroupField()) {
                    if (fieldTree.getChild(0).getChild(0) != null) {
                        // A group entry stored earlier without a sub-id is a tree, not a map, and
                        // the cast here expects a map.
                        HashMap<Long, Object> hashVal = formComps.get(formCompID) == null ? new HashMap<>() : (HashMap<Long, Object>) formComps.get(formCompID);
                        Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                        hashVal.put(subVarID, valTree);
                        formComps.put(formCompID, hashVal);
                    } else {
                        formComps.put(formCompID, valTree);
                    }
                } else {
                    formComps.put(formCompID, valTree);
                }
            }
            instStatement = new com.zoho.deluge.v1.statements.InsertStatement(statement, formID, formComps, variableName);
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            // Only the message is logged at INFO.
            LOGGER.log(Level.INFO, ex.getMessage());
        }
        return instStatement;
    }

    /**
     * Same as analyzeCPAInsertStatement with values converted to expressions after analysis.
     */
    public com.zoho.deluge.v1.statements.InsertStatement analyzeCPAInsertStatementForExpr(String variableName, CommonTree statement) {
        com.zoho.deluge.v1.statements.InsertStatement instStatement = null;
        try {
            Long formID = Long.valueOf(statement.getChild(0).getText());
            NView refForm = reference.getSymbolTable().getNView(formID);
            QueryFormer insertQueryFormer = new QueryFormer(QueryFormer.QueryType.INSERT, refForm != null ? refForm.getFormID() : null);
            CommonTree fields = (CommonTree) statement.getFirstChildWithType(16);
            HashMap<Long, Object> formComps = new HashMap<>();
            new HashMap<>();
            for (int fieldCnt = 0; fieldCnt < fields.getChildCount(); fieldCnt++) {
                CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
                if (fieldTree.getChild(0).getType() != 815) {
                    throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
                }
                Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
                CommonTree valTree = (CommonTree) fieldTree.getChild(1);
                analyzeExpression(valTree);
                valTree = (CommonTree) fieldTree.getChild(1);
                // The value is converted once and used in whichever map it goes to.
                DelugeExpression valExpression = TreeToExpressionConverter.convertToExpression(valTree, reference);
                if (refForm.getNViewCompDetail(formCompID).isGroupField()) {
                    if (fieldTree.getChild(0).getChild(0) != null) {
                        HashMap<Long, Object> hashVal = formComps.get(formCompID) == null ? new HashMap<>() : (HashMap<Long, Object>) formComps.get(formCompID);
                        Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
                        hashVal.put(subVarID, valExpression);
                        formComps.put(formCompID, hashVal);
                    } else {
                        formComps.put(formCompID, valExpression);
                    }
                } else {
                    formComps.put(formCompID, valExpression);
                }
            }
            instStatement = new com.zoho.deluge.v1.statements.InsertStatement(formID, formComps, variableName, statement.getLine());
            instStatement.setQueryFormer(insertQueryFormer);
        } catch (ExecutionException eex) {
            throw eex;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage());
        }
        return instStatement;
    }

    /**
     * Analyzes a for-each loop whose details node holds the loop variable at child 0 and the
     * source at child 1, and returns the iterator statement with its body layer, or null when
     * analysis failed.
     */
    public BlockStatement analyzeRecordIterator(CommonTree statementTree) {
        CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
        // The details node is analyzed first, recording variables used in the source before it is
        // classified.
        analyzeExpression(iterDetails);
        // The loop variable name is read after analysis, from child 0 of the details node.
        String variableName = iterDetails.getChild(0).getText();
        BlockStatement blockStatement = null;
        try {
            // The body is analyzed before the source is classified, in looping mode, so referrals
            // made in the body are already recorded when iterateReferrals walks the loop variable
            // below.
            CommonTree childStatementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
            Transaction transaction = null;
            if (childStatementsTree != null) {
                transaction = getWfAnalyzer().analyzeTree(childStatementsTree, true);
            }
            // The source's type, read after analysis, chooses the iterator kind.
            int appliedExprType = iterDetails.getChild(1).getType();
            // A numeric source is a special variable, a field of the current form or an id the
            // symbol table does not know, or else a form to read.
            if (appliedExprType == 815) {
                Long formID = Long.valueOf(iterDetails.getChild(1).getText());
                // A special variable gives a list iterator; the loop variable is bound to the
                // variable's value and walked without a query former.
                if (reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable(formID)) {
                    ListIterator listIterator = new ListIterator(statementTree, variableName);
                    Object value = reference.getSpecialVariableFactory().getSpecialVariable(formID).getSpecialValue();
                    ValueInterface valObj = new LocalValueObject(value);
                    getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                    iterateReferrals(variableName, null, true, null);
                    blockStatement = listIterator;
                } else if ((reference.getNView() != null && reference.getNView().hasNViewComp(formID)) || reference.getSymbolTable().getNView(formID) == null) {
                    // This condition reads as: not a client or validation action, or not a field,
                    // or not a subform; only a subform field in a client or validation action goes
                    // to the else branch.
                    if (!reference.getSystemProp().isClientBasedAction() && !reference.getSystemProp().isValidationBasedAction() || !reference.getNView().hasNViewComp(formID) || !reference.getNView().getNViewCompDetail(formID).isSubForm()) {
                        ListIterator listIterator = new ListIterator(statementTree, variableName);
                        blockStatement = listIterator;
                        // A lookup field binds the loop variable to the referenced form and walks
                        // its referrals into a fresh former that is not attached to the iterator.
                        if (reference.getNView() != null && reference.getNView().hasNViewComp(formID)) {
                            NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formID);
                            if (nviewComp.isLookup()) {
                                NView refForm = nviewComp.getRefNView();
                                ValueInterface valObj = LocalValueObject.getInstance(refForm);
                                valObj.setFormCompName(nviewComp.getLinkName());
                                getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                                QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                                iterateReferrals(variableName, qryFormer, true, null);
                            }
                        }
                        // The iterator is registered under the source's id text, so walking that
                        // id's referrals reaches it.
                        addReferral(iterDetails.getChild(1).getText(), listIterator);
                    } else {
                        // Subform field in a client or validation action: the iterator gets a
                        // SELECT former for the subform's form.
                        ListIterator listIterator = new ListIterator(statementTree, variableName);
                        NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formID);
                        NView refForm = nviewComp.getRefNView();
                        ValueInterface valObj = LocalValueObject.getInstance(refForm);
                        valObj.setFormCompName(nviewComp.getLinkName());
                        getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                        blockStatement = listIterator;
                        QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                        listIterator.setQueryFormer(qryFormer);
                        iterateReferrals(variableName, qryFormer, true, null);
                        // The subform's update and client-task referrals are marked for client
                        // update after the walk.
                        analyzeClientUpdateStatement(statementTree, nviewComp, variableName);
                        addReferral(iterDetails.getChild(1).getText(), listIterator);
                    }
                } else {
                    // A known form id gives a record iterator that reads the form, with the loop
                    // variable bound to it.
                    RecordIterator recIterator = new RecordIterator(statementTree, variableName);
                    NView refForm = reference.getSymbolTable().getNView(formID);
                    ValueInterface valObj = LocalValueObject.getInstance(refForm);
                    getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                    QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                    recIterator.setQueryFormer(qryFormer);
                    iterateReferrals(variableName, qryFormer, true, null);
                    blockStatement = recIterator;
                }
            } else if (appliedExprType == 19) {
                RecordIterator recIterator = new RecordIterator(statementTree, variableName);
                CommonTree fetchTree = (CommonTree) iterDetails.getChild(1);
                CommonTree doTree = (CommonTree) fetchTree.getFirstChildWithType(26);
                Long formID = Long.valueOf(doTree.getChild(0).getText());
                NView refForm = reference.getSymbolTable().getNView(formID);
                ValueInterface valObj = LocalValueObject.getInstance(refForm);
                getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT, refForm != null ? refForm.getFormID() : null);
                CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
                CommonTree sortRangeTree = (CommonTree) fetchTree.getFirstChildWithType(39);
                CommonTree sortTree = null;
                CommonTree rangeTree = null;
                if (sortRangeTree != null) {
                    sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
                    rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
                    if (rangeTree != null) {
                        CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
                        analyzeExpression((CommonTree) fromTree.getChild(0));
                        CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
                        if (toTree != null) {
                            analyzeExpression((CommonTree) toTree.getChild(0));
                        }
                    }
                }
                // Criteria are analyzed after the range bounds, before the iterator stores the
                // trees.
                if (criteriaTree != null) {
                    analyzeCriteria(criteriaTree);
                }
                recIterator.setCriteria(criteriaTree, sortTree, rangeTree);
                recIterator.setQueryFormer(qryFormer);
                iterateReferrals(variableName, qryFormer, true, null);
                blockStatement = recIterator;
            } else if (getTreeStack().hasReferral(variableName) && appliedExprType != 135) {
                RecordIterator recIterator = new RecordIterator(statementTree, variableName);
                String referalText = iterDetails.getChild(1).getText();
                // The loop variable is bound to the source's form when the source is a form value.
                if (getTreeStack().getWorkflowStack().hasVariable(referalText) && getTreeStack().getWorkflowStack().isNView(referalText)) {
                    ValueInterface valObj = LocalValueObject.getInstance(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
                    getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
                }
                // For a type 191 source the referral key is the fetched variable's name.
                if (iterDetails.getChild(1).getType() == 191) {
                    referalText = iterDetails.getChild(1).getChild(0).getText();
                }
                // A source named OLD, in any case, is not registered.
                if (!referalText.toUpperCase().equals("OLD")) {
                    getTreeStack().addReferralQueryObjects(referalText, recIterator);
                    ColumnReferencer colRef = getTreeStack().getColumnsList(variableName);
                    // With a column list for the loop variable the iterator fetches field data
                    // collections.
                    if (colRef != null) {
                        recIterator.setFetchFieldDataCollection(true);
                    }
                }
                blockStatement = recIterator;
            } else {
                // Remaining sources loop as lists.
                ListIterator listIterator = new ListIterator(statementTree, variableName);
                blockStatement = listIterator;
                // A type 135 call is rebuilt into a FUNCTION subtree with a type 810 name node
                // holding its type 31 and type 33 children.
                if (iterDetails.getChild(1).getType() == 135) {
                    // Rebuild the node as a FUNCTION tree in place, then analyze it as an expression
                    CommonTree functionNodeTree = (CommonTree) iterDetails.getChild(1);
                    CommonTree functionTree = new CommonTree(new CommonToken(29, "FUNCTION"));
                    CommonTree childTree = new CommonTree(new CommonToken(810, functionNodeTree.getChild(0).getText()));
                    if (functionNodeTree.getFirstChildWithType(31) != null) {
                        childTree.addChild(functionNodeTree.getFirstChildWithType(31));
                    }
                    if (functionNodeTree.getFirstChildWithType(33) != null) {
                        childTree.addChild(functionNodeTree.getFirstChildWithType(33));
                    }
                    functionTree.addChild(childTree);
                    // The new subtree takes the call's place in the details node, and it is then
                    // analyzed through the details node's child 1.
                    functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(), functionTree);
                    analyzeExpression((CommonTree) iterDetails.getChild(1));
                } else if (iterDetails.getChild(1).getType() == 29) {
                    // A type 29 source is analyzed as a function call.
                    analyzeFunction((CommonTree) iterDetails.getChild(1));
                } else {
                    // Any other source is registered as a referral of its text.
                    addReferral(iterDetails.getChild(1).getText(), listIterator);
                }
            }
            // The body layer is set only when the loop had a body.
            if (childStatementsTree != null) {
                blockStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
            }
        } catch (Exception ex) {
            // Failures are logged as severe and may leave a null or partly set up iterator.
            LOGGER.log(Level.SEVERE, "Exception in analyzeRecordIterator", ex);
        }
        return blockStatement;
    }
	
	/**
	 * Follows analyzeRecordIterator but builds each iterator from converted expressions.
	 */
	public BlockStatement analyzeRecordIteratorForExpr (CommonTree statementTree) {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		// The source node and its text are captured before analysis, and later conversions use
		// that captured node.
		CommonTree sourceVarTree = ((CommonTree) iterDetails.getChild(1));
		String sourceVarName = sourceVarTree.getText();
		
		//analyze the source of the List
		analyzeExpression(iterDetails);
		
		String variableName = iterDetails.getChild(0).getText();
		BlockStatement blockStatement = null;
		try {
			CommonTree childStatementsTree = (CommonTree) statementTree.getFirstChildWithType(6);			
			Transaction transaction = null;
			if(childStatementsTree != null) {
				transaction = getWfAnalyzer().analyzeTree(childStatementsTree, true);
			}
			
			int appliedExprType = iterDetails.getChild(1).getType();
			// The numeric case converts the source once and reuses it for every iterator built
			// here.
			if(appliedExprType == 815) {
				DelugeExpression sourceVarExpr =  TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
				
				Long formID = Long.valueOf(iterDetails.getChild(1).getText());
				
				// Special variables bind the loop variable to their value, as in the tree-based
				// method.
				if(reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable( formID)) {
					ListIterator listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
					
					Object value = reference.getSpecialVariableFactory().getSpecialVariable(formID).getSpecialValue();
					ValueInterface valObj = new LocalValueObject(value);
					getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
					iterateReferrals(variableName,null,true,null);
					blockStatement = listIterator;
				}
				else if((reference.getNView() != null && reference.getNView().hasNViewComp(formID)) || 
						reference.getSymbolTable().getNView(formID) == null) {
					
					// Here the subform test is written positively: a client or validation action
					// with a subform field of the current form.
					if((reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction()) &&
							reference.getNView().hasNViewComp(formID) && reference.getNView().getNViewCompDetail(formID).isSubForm()){
						NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formID);
						NView refForm = nviewComp.getRefNView();
						
						ValueInterface valObj = LocalValueObject.getInstance(refForm);
						valObj.setFormCompName(nviewComp.getLinkName());
						getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
						
						analyzeClientUpdateStatement(statementTree, nviewComp, variableName);
						
						ListIterator listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
						blockStatement = listIterator;
						
						//constructing the select query for collecting these referral objects
						QueryFormer  qryFormer =  new QueryFormer(QueryFormer.QueryType.SELECT, (refForm != null ? refForm.getFormID() : null));
						// The SELECT former is attached before the walk so the walk fills the
						// iterator's own former.
						listIterator.setQueryFormer(qryFormer);

						// The subform branch walks referrals after the client-update marking, the
						// reverse of the tree-based order.
						iterateReferrals(variableName,qryFormer,true, null);
						addReferral(iterDetails.getChild(1).getText(), listIterator);
					}else{
						ListIterator listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
						blockStatement = listIterator;
	
						// A lookup field binds and walks the loop variable, but the former is not
						// attached to the iterator.
						if(reference.getNView() != null && reference.getNView().hasNViewComp(formID)) {
							NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formID);
							if (nviewComp.isLookup()) {
								NView refForm = nviewComp.getRefNView();
								//create an instance value object with NView reference 
								ValueInterface valObj = LocalValueObject.getInstance(refForm);
								valObj.setFormCompName(nviewComp.getLinkName());
									
								getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
									
								//constructing the select query for collecting these referral objects
								QueryFormer  qryFormer =  new QueryFormer(QueryFormer.QueryType.SELECT, (refForm != null ? refForm.getFormID() : null));
									
								//iterating the referrals to have them as select fields
								iterateReferrals(variableName,qryFormer,true,null);
							}
						}
						addReferral(iterDetails.getChild(1).getText(), listIterator);
					}
				} else {
					// Known form ids give a record iterator with the source name and line.
					RecordIterator recIterator = new RecordIterator(sourceVarExpr, variableName, sourceVarName, sourceVarTree.getLine());
									
					NView refForm = reference.getSymbolTable().getNView(formID);
					//create an instance value object with NView reference 
					ValueInterface valObj = LocalValueObject.getInstance(refForm);
						
					getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
						
					//constructing the select query for collecting these referral objects
					QueryFormer  qryFormer =  new QueryFormer(QueryFormer.QueryType.SELECT, (refForm != null ? refForm.getFormID() : null));
					recIterator.setQueryFormer(qryFormer);	
						
					//iterating the referrals to have them as select fields
					iterateReferrals(variableName,qryFormer,true,null);
					blockStatement = recIterator;
				}
			} else if(appliedExprType == 19) {
				// The fetch source's form, range and criteria are analyzed as in the tree-based
				// method, but the iterator stores no criteria trees.
				CommonTree fetchTree = (CommonTree) iterDetails.getChild(1);
				CommonTree doTree = (CommonTree) fetchTree.getFirstChildWithType(26);
				Long formID = Long.valueOf(doTree.getChild(0).getText());
						
				NView refForm = reference.getSymbolTable().getNView(formID);
				//create an instance value object with Form reference 
				ValueInterface valObj = LocalValueObject.getInstance(refForm);
								
				getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
						
				//constructing the select query for collecting these referral objects
				QueryFormer  qryFormer =  new QueryFormer(QueryFormer.QueryType.SELECT, (refForm != null ? refForm.getFormID() : null));
						
				CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
				
				CommonTree sortRangeTree = (CommonTree) fetchTree.getFirstChildWithType(39);
				CommonTree sortTree = null, rangeTree = null;
				if(sortRangeTree != null) {
					sortTree = (CommonTree) sortRangeTree.getFirstChildWithType(40);
					rangeTree = (CommonTree) sortRangeTree.getFirstChildWithType(41);
					if(rangeTree != null) {
						CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);
						
						analyzeExpression((CommonTree) fromTree.getChild(0));
						
						CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43);
						if(toTree != null) {
							analyzeExpression((CommonTree) toTree.getChild(0));
						}
					}
				}

				if(criteriaTree != null) {
					analyzeCriteria(criteriaTree);
				}
				
				// The source is converted after criteria analysis.
				DelugeExpression sourceVarExpr =  TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
				
				RecordIterator recIterator = new RecordIterator(sourceVarExpr, variableName, sourceVarName, sourceVarTree.getLine());
				recIterator.setQueryFormer(qryFormer);
				iterateReferrals(variableName,qryFormer,true,null);
				blockStatement = recIterator;
			}
			else if(getTreeStack().hasReferral(variableName) && appliedExprType != 135) {
				// Referred loop variables are registered under the source name, or the fetched
				// variable of a type 191 source, unless it is OLD.
				DelugeExpression sourceVarExpr =  TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
				RecordIterator recIterator = new RecordIterator(sourceVarExpr, variableName, sourceVarName, sourceVarTree.getLine());
					
				String referalText = iterDetails.getChild(1).getText();
					
				if(getTreeStack().getWorkflowStack().hasVariable(referalText) && getTreeStack().getWorkflowStack().isNView(referalText)) {
					ValueInterface valObj = LocalValueObject.getInstance(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
					getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
				}
					
				if(iterDetails.getChild(1).getType() == 191) {
					referalText = iterDetails.getChild(1).getChild(0).getText();
				}
				if(!referalText.toUpperCase().equals("OLD")) {
					getTreeStack().addReferralQueryObjects(referalText, recIterator);
					ColumnReferencer colRef = getTreeStack().getColumnsList(variableName);
					if(colRef != null) {
						recIterator.setFetchFieldDataCollection(true);
					}
				}
				blockStatement = recIterator;
			} else {
				ListIterator listIterator = null;
				// Rebuilds a type 135 call into a FUNCTION subtree before analysis.
				if(iterDetails.getChild(1).getType() == 135) {
					// Organizing the function expression like other expressions (Block Expression)
					CommonTree functionNodeTree = (CommonTree) iterDetails.getChild(1);														
					CommonTree functionTree = new CommonTree(new CommonToken(29, "FUNCTION"));
					CommonTree childTree = new CommonTree(new CommonToken(810, functionNodeTree.getChild(0).getText()));
					if(functionNodeTree.getFirstChildWithType(31) != null) {
						childTree.addChild(functionNodeTree.getFirstChildWithType(31));
					}
					if(functionNodeTree.getFirstChildWithType(33) != null) {
						childTree.addChild(functionNodeTree.getFirstChildWithType(33));
					}						
					functionTree.addChild(childTree);						
					functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(), functionTree);																

					//analyze the source of the List
					analyzeExpression((CommonTree) iterDetails.getChild(1));
					
					// The rebuilt FUNCTION tree is converted here, not the captured source node.
					DelugeExpression sourceVarExpr = TreeToExpressionConverter.convertToExpression(functionTree, reference);
					listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
				} else if(iterDetails.getChild(1).getType() == 29) {
					analyzeFunction((CommonTree) iterDetails.getChild(1));
					
					// Type 29 sources are converted after analyzeFunction has rewritten them.
					DelugeExpression sourceVarExpr     = TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
					listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
				} else {
					DelugeExpression sourceVarExpr    = TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
					
					listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
					
					// Other sources are registered as referrals of their text.
					addReferral(iterDetails.getChild(1).getText(), listIterator);
				}
				blockStatement = listIterator;
			}

			// The body layer is set only when the loop had a body.
			if(childStatementsTree != null) {
				blockStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
			}
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in analyzeRecordIteratorForExpr", ex);
		}
		
		return blockStatement;
	}
	
	/**
	 * Only rewrites a type 135 source into a FUNCTION subtree; nothing is analyzed or recorded,
	 * and each use writes a severe log line.
	 */
	public void analyzeListIndexIterator (CommonTree statementTree) {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);																
		// Other source types are left untouched.
		if(iterDetails.getChild(1).getType() == 135) {							
			LOGGER.log(Level.SEVERE,"---for each index used with function------");
			// Organizing the function expression like other expressions (Block Expression)
			CommonTree functionNodeTree = (CommonTree) iterDetails.getChild(1);
			CommonTree functionTree = new CommonTree(new CommonToken(29, "FUNCTION"));
			CommonTree childTree = new CommonTree(new CommonToken(810, functionNodeTree.getChild(0).getText()));
			if(functionNodeTree.getFirstChildWithType(31) != null) {
				childTree.addChild(functionNodeTree.getFirstChildWithType(31));
			}
			if(functionNodeTree.getFirstChildWithType(33) != null) {
				childTree.addChild(functionNodeTree.getFirstChildWithType(33));
			}						
			functionTree.addChild(childTree);						
			// The rebuilt subtree replaces the call in its parent at the same index.
			functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(), functionTree);
			
		}
																				
	}
	
	/**
	 * Analyzes an if statement outside any loop.
	 */
	public IFStatement analyzeRuleStatement (CommonTree statementTree) throws Exception {
		return analyzeRuleStatement(statementTree,false);
	}
	
	/**
	 * Builds an if statement and its else-if and else parts; conditions go through
	 * analyzeSimpleCriteria, which does not recurse into combined conditions.
	 */
	public IFStatement analyzeRuleStatement (CommonTree statementTree, boolean isLooping) throws Exception {
	
		// The statement keeps the tree and receives its layers below.
		IFStatement ifStatement = new IFStatement(statementTree);

		// The condition is the type 8 child, and it must exist for the analysis call.
		CommonTree criteriaTree    = (CommonTree) statementTree.getFirstChildWithType(8);
		analyzeSimpleCriteria(criteriaTree);

		// The main body is the type 6 child; without it no layer is set.
		CommonTree statementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
		Transaction transaction = null;
		if(statementsTree != null) {
			transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			ifStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
		}
		
		//Iterating through the child statements of if
		int totalNode = statementTree.getChildCount();
		// Else parts are read from index 2 onward.
		for (int j = 2;j < totalNode;j++) {
			CommonTree childTree = (CommonTree) statementTree.getChild(j);
			// Each part's body is analyzed before its own condition.
			statementsTree = (CommonTree) childTree.getFirstChildWithType(6);
			transaction = null;
			if(statementsTree != null) {
				transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			}
			//else-if
			if (childTree.getType() == 9) {
				// An else-if part (type 9) analyzes its condition and always gets a layer, built
				// from a null transaction when the part has no body.
				criteriaTree = (CommonTree) childTree.getFirstChildWithType(8);
				analyzeSimpleCriteria(criteriaTree);

				ElseIFStatement elseIFState = new ElseIFStatement(childTree, getWfAnalyzer().createTransactionLayer(transaction));
				ifStatement.addElseIFStatement(elseIFState);
			}
			//else-statement
			else if (childTree.getType() == 10 && transaction != null) {
				// An else part (type 10) without a body is dropped.
				ElseStatement elseState = new ElseStatement(childTree, getWfAnalyzer().createTransactionLayer(transaction));
				ifStatement.addElseStatement(elseState);
			}
		}	
		return ifStatement;
	}
	
	/**
	 * Expression-flow if: the condition is analyzed first and then converted into a
	 * CriteriaExpression.
	 */
	public IFStatement analyzeRuleStatementForExpr (CommonTree statementTree, boolean isLooping) throws Exception {
	
		CommonTree criteriaTree    = (CommonTree) statementTree.getFirstChildWithType(8);
		analyzeSimpleCriteria(criteriaTree);
		
		// Conversion uses the criteria's first child, inside the type 8 wrapper.
		CriteriaExpression criteriaExpression =  TreeToExpressionConverter.getConditionalCriteria((CommonTree) criteriaTree.getChild(0), reference);

		// The statement is built from the condition and the line, not the tree.
		IFStatement ifStatement = new IFStatement(criteriaExpression, statementTree.getLine());
		
		CommonTree statementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
		Transaction transaction = null;
		if(statementsTree != null) {
			transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			ifStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
		}
		
		//Iterating through the child statements of if
		int totalNode = statementTree.getChildCount();
		// Else parts follow the same rules as in analyzeRuleStatement.
		for (int j = 2;j < totalNode;j++) {
			CommonTree childTree = (CommonTree) statementTree.getChild(j);
			statementsTree = (CommonTree) childTree.getFirstChildWithType(6);
			transaction = null;
			if(statementsTree != null) {
				transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			}
			//else-if
			if (childTree.getType() == 9) {
				criteriaTree = (CommonTree) childTree.getFirstChildWithType(8);
				analyzeSimpleCriteria(criteriaTree);

				// Each else-if condition is converted after its analysis.
				CriteriaExpression elseifCriteriaExpression =  TreeToExpressionConverter.getConditionalCriteria((CommonTree) criteriaTree.getChild(0), reference);

				ElseIFStatement elseIFState = new ElseIFStatement(elseifCriteriaExpression, getWfAnalyzer().createTransactionLayer(transaction), childTree.getLine());
				ifStatement.addElseIFStatement(elseIFState);
			}
			//else-statement
			else if (childTree.getType() == 10 && transaction != null) {
				ElseStatement elseState = new ElseStatement(getWfAnalyzer().createTransactionLayer(transaction), childTree.getLine());
				ifStatement.addElseStatement(elseState);
			}
		}	
		return ifStatement;
	}
	
	/**
	 * Nested blocks are handed to this WorkflowAnalyzer, taken from the referencer.
	 */
	public WorkflowAnalyzer getWfAnalyzer() {
		return reference.getWfAnalyzer();
	}


	/**
	 * CPA variant of analyzeRecordIterator: v1 record iterators, ExternalValueObject bindings, no
	 * special-variable case, and type 29 sources are registered as referrals instead of analyzed
	 * as functions.
	 */
	public DelugeStatement analyzeCPARecordIterator(CommonTree statementTree) {
		CommonTree clauseDetailsTree = (CommonTree) statementTree.getChild(0);
		// The details node is analyzed before the loop variable is read.
		this.analyzeExpression(clauseDetailsTree);
		String varName = clauseDetailsTree.getChild(0).getText();
		BlockStatement delugeStmt = null;
		try {
			CommonTree statementTemplate = (CommonTree) statementTree.getFirstChildWithType(6);
			Transaction trans = null;

			if (statementTemplate != null) {
				trans = getWfAnalyzer().analyzeTree(statementTemplate, true);
			}

			// The body has already been analyzed in looping mode when the source is classified.
			int exprType = clauseDetailsTree.getChild(1).getType();
			// iterated node carries a form ID
			if (exprType == 815) {
				// A numeric source is a field of the current form, an unknown id, or a form to
				// read.
				Long formId = Long.valueOf(clauseDetailsTree.getChild(1).getText());
				// Current-form fields and unknown ids loop as lists.
				if (((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId)))
						|| reference.getSymbolTable().getNView(formId) == null) {
					// A subform field in a client or validation action gets a SELECT former, a
					// walk of the loop variable and client-update marking.
					if ((reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction()) && reference.getNView().hasNViewComp(formId) && reference.getNView().getNViewCompDetail(formId).isSubForm()) {
						ListIterator workflowStatement = new ListIterator(statementTree,varName);
						delugeStmt = workflowStatement;
						NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formId);
						NView refForm = nviewComp.getRefNView();
						ValueInterface valObj = new ExternalValueObject(refForm);
						valObj.setFormCompName(nviewComp.getLinkName());
						getTreeStack().getWorkflowStack().addVariable(varName, valObj);
						QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
						workflowStatement.setQueryFormer(qryFormer);
						iterateReferrals(varName, qryFormer, true, null);
						analyzeClientUpdateStatement(statementTree, nviewComp, varName);
						this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
					} else {
						// Other list sources bind and walk the loop variable only for lookup
						// fields.
						ListIterator workflowStatement = new ListIterator(statementTree,varName);
						delugeStmt = workflowStatement;
						if ((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId))) {
							NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formId);
							if (nviewComp.isLookup()) {
								NView refForm = nviewComp.getRefNView();
								ValueInterface valObj = new ExternalValueObject(refForm);
								valObj.setFormCompName(nviewComp.getLinkName());
								getTreeStack().getWorkflowStack().addVariable(varName, valObj);
								QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
								iterateReferrals(varName, qryFormer, true, null);
							}
						}
						this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
					}
				} else {
					// Known form ids give a v1 record iterator over the form.
					com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(statementTree,varName);
					NView refForm = reference.getSymbolTable().getNView(formId);
					ValueInterface valObj = new ExternalValueObject(refForm);
					getTreeStack().getWorkflowStack().addVariable(varName, valObj);
					QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
					workflowStatement.setQueryFormer(qryFormer);
					iterateReferrals(varName, qryFormer, true, null);
					delugeStmt = workflowStatement;
				}
			} else if (exprType == 19) {
				// fetch expression: form ID, criteria, sort and range are read from the subtree
				com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(statementTree,varName);
				// The fetch source's form, range and criteria are analyzed, then stored on the
				// iterator with its former.
				CommonTree fetchTree = (CommonTree) clauseDetailsTree.getChild(1);
				CommonTree doTree = (CommonTree) fetchTree.getFirstChildWithType(26);
				Long formId = Long.valueOf(doTree.getChild(0).getText());
				NView refForm = reference.getSymbolTable().getNView(formId);
				ValueInterface valObj = new ExternalValueObject(refForm);
				getTreeStack().getWorkflowStack().addVariable(varName, valObj);
				QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
				CommonTree criteria = (CommonTree) doTree.getFirstChildWithType(8);
				CommonTree sortRange = (CommonTree) fetchTree.getFirstChildWithType(39);
				CommonTree sortTree = null;
				CommonTree rangeTree = null;
				if (sortRange != null) {
					sortTree = (CommonTree) sortRange.getFirstChildWithType(40);
					rangeTree = (CommonTree) sortRange.getFirstChildWithType(41);
					if (rangeTree != null) {
						CommonTree start = (CommonTree) rangeTree.getFirstChildWithType(42);
						this.analyzeExpression((CommonTree) start.getChild(0));
						CommonTree end = (CommonTree) rangeTree.getFirstChildWithType(43);
						if (end != null) {
							this.analyzeExpression((CommonTree) end.getChild(0));
						}
					}
				}
				if (criteria != null) {
					this.analyzeCriteria(criteria);
				}

				workflowStatement.setCriteria(criteria, sortTree, rangeTree);
				workflowStatement.setQueryFormer(qryFormer);

				iterateReferrals(varName, qryFormer, true, null);
				delugeStmt = workflowStatement;
			} else if (getTreeStack().hasReferral(varName) && exprType != 135) {
				// A referred loop variable over a non-135 source is registered as a referral of
				// the source, unless the source is OLD.
				com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(statementTree,varName);
				String referalText = clauseDetailsTree.getChild(1).getText();
				if (this.getTreeStack().getWorkflowStack().hasVariable(referalText) && this.getTreeStack().getWorkflowStack().isNView(referalText)) {
					ValueInterface valObj =new ExternalValueObject(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
					getTreeStack().getWorkflowStack().addVariable(varName, valObj);
				}
				if (clauseDetailsTree.getChild(1).getType() == 191) {
					referalText = clauseDetailsTree.getChild(1).getChild(0).getText();
				}

				// OLD is compared in upper case, so any spelling is excluded.
				if (!referalText.toUpperCase().equals("OLD")) {
					getTreeStack().addReferralQueryObjects(referalText, workflowStatement);
					if (getTreeStack().getColumnsList(varName) != null) {
						workflowStatement.setFetchFieldDataCollection(true);
					}
				}
				delugeStmt = workflowStatement;
			} else {
				// Remaining sources loop as lists.
				ListIterator workflowStatement = new ListIterator(statementTree,varName);
				delugeStmt = workflowStatement;
				// Only type 135 calls are rebuilt and analyzed; any other source is registered as
				// a referral of its text.
				if (clauseDetailsTree.getChild(1).getType() == 135) {
					// rebuild the call node as a FUNCTION subtree before analysing it
					CommonTree functionNodeTree = (CommonTree) clauseDetailsTree.getChild(1);
					CommonTree functionTree = new CommonTree(new CommonToken(29,"FUNCTION"));
					CommonTree childTree = new CommonTree(new CommonToken(810,functionNodeTree.getChild(0).getText()));

					if (functionNodeTree.getFirstChildWithType(31) != null)
						childTree.addChild(functionNodeTree.getFirstChildWithType(31));

					if (functionNodeTree.getFirstChildWithType(33) != null)
						childTree.addChild(functionNodeTree.getFirstChildWithType(33));

					functionTree.addChild(childTree);
					functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(),functionTree);
					this.analyzeExpression((CommonTree) clauseDetailsTree.getChild(1));
				} else {
					// Type 29 sources land here too and are registered by their text.
					this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
				}
			}

			// The body layer is set only when the loop had a body.
			if (statementTemplate != null) {
				delugeStmt.setTransactionLayer(getWfAnalyzer().createTransactionLayer(trans));
			}
		} catch (Exception ex) {
			// Failures are logged with their message and may leave a null iterator.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return delugeStmt;
	}

	/**
	 * CPA expression-flow variant of analyzeCPARecordIterator, building iterators from the
	 * converted source.
	 */
	public DelugeStatement analyzeCPARecordIteratorForExpr(CommonTree statementTree) {
		CommonTree clauseDetailsTree = (CommonTree) statementTree.getChild(0);
		CommonTree clauseDetailsSubTree = (CommonTree) clauseDetailsTree.getChild(1);
		// The details node is analyzed after the source node is captured.
		this.analyzeExpression(clauseDetailsTree);
		String sourceVariableName = clauseDetailsSubTree.getText();
		// The source is converted outside the try block, so a conversion failure is thrown to the
		// caller instead of being logged.
		DelugeExpression sourceVariableNameExpr = TreeToExpressionConverter.convertToExpression(clauseDetailsSubTree, reference);
		String varName = clauseDetailsTree.getChild(0).getText();
		BlockStatement delugeStmt = null;
		try {
			CommonTree statementTemplate = (CommonTree) statementTree.getFirstChildWithType(6);
			Transaction trans = null;

			if (statementTemplate != null) {
				trans = getWfAnalyzer().analyzeTree(statementTemplate, true);
			}

			// Classification follows analyzeCPARecordIterator.
			int exprType = clauseDetailsTree.getChild(1).getType();
			// iterated node carries a form ID
			if (exprType == 815) {
				Long formId = Long.valueOf(clauseDetailsTree.getChild(1).getText());
				if (((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId)))
						|| reference.getSymbolTable().getNView(formId) == null) {
					if ((reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction())  && reference.getNView().hasNViewComp(formId) && reference.getNView().getNViewCompDetail(formId).isSubForm()) {
						// The subform list iterator uses the statement's line, the other list
						// iterators the source's line.
						ListIterator workflowStatement = new ListIterator(sourceVariableNameExpr, varName,statementTree.getLine());
						delugeStmt = workflowStatement;
						NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formId);
						NView refForm = nviewComp.getRefNView();
						ValueInterface valObj = new ExternalValueObject(refForm);
						valObj.setFormCompName(nviewComp.getLinkName());
						getTreeStack().getWorkflowStack().addVariable(varName, valObj);
						QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
						workflowStatement.setQueryFormer(qryFormer);
						iterateReferrals(varName, qryFormer, true, null);
						analyzeClientUpdateStatement(statementTree, nviewComp, varName);
						this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
					} else {
						ListIterator workflowStatement = new ListIterator(sourceVariableNameExpr, varName,clauseDetailsSubTree.getLine());
						delugeStmt = workflowStatement;

						if ((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId))) {
							NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formId);
							if (nviewComp.isLookup()) {
								NView refForm = nviewComp.getRefNView();
								ValueInterface valObj = new ExternalValueObject(refForm);
								valObj.setFormCompName(nviewComp.getLinkName());
								getTreeStack().getWorkflowStack().addVariable(varName, valObj);
								QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
								iterateReferrals(varName, qryFormer, true, null);
							}
						}
						this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
					}
				} else {
					// Known form ids give a v1 record iterator with the source name.
					com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(sourceVariableNameExpr, varName,sourceVariableName,statementTree.getLine());
					NView refForm =	reference.getSymbolTable().getNView(formId);
					ValueInterface valObj = new ExternalValueObject(refForm);
					getTreeStack().getWorkflowStack().addVariable(varName, valObj);
					QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
					workflowStatement.setQueryFormer(qryFormer);
					iterateReferrals(varName, qryFormer, true, null);
					delugeStmt = workflowStatement;
				}
			} else if (exprType == 19) {
				// fetch expression: form ID, criteria, sort and range are read from the subtree
				CommonTree fetchTree = (CommonTree) clauseDetailsTree.getChild(1);
				CommonTree doTree = (CommonTree) fetchTree.getFirstChildWithType(26);
				Long formId = Long.valueOf(doTree.getChild(0).getText());
				NView refForm = reference.getSymbolTable().getNView(formId);
				ValueInterface valObj = new ExternalValueObject(refForm);
				getTreeStack().getWorkflowStack().addVariable(varName, valObj);
				QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
				CommonTree criteria = (CommonTree) doTree.getFirstChildWithType(8);
				CommonTree sortRange = (CommonTree) fetchTree.getFirstChildWithType(39);
				CommonTree sortTree = null;
				CommonTree rangeTree = null;
				if (sortRange != null) {
					sortTree = (CommonTree) sortRange.getFirstChildWithType(40);
					rangeTree = (CommonTree) sortRange.getFirstChildWithType(41);
					if (rangeTree != null) {
						CommonTree start = (CommonTree) rangeTree.getFirstChildWithType(42);
						this.analyzeExpression((CommonTree) start.getChild(0));
						CommonTree end = (CommonTree) rangeTree.getFirstChildWithType(43);
						if (end != null) {
							this.analyzeExpression((CommonTree) end.getChild(0));
						}
					}
				}
				if (criteria != null) {
					this.analyzeCriteria(criteria);
				}

				// The fetch source is converted again after criteria analysis, so the iterator
				// carries the analyzed tree.
				com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(TreeToExpressionConverter.convertToExpression(clauseDetailsSubTree, reference), varName,sourceVariableName,clauseDetailsSubTree.getLine());

				workflowStatement.setQueryFormer(qryFormer);

				iterateReferrals(varName, qryFormer, true, null);
				delugeStmt = workflowStatement;
			} else if (getTreeStack().hasReferral(varName) && exprType != 135) {
				// Referred loop variables get a v1 record iterator registered under the source
				// name unless it is OLD.
				com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(sourceVariableNameExpr, varName,sourceVariableName,clauseDetailsSubTree.getLine());
				String referalText = clauseDetailsTree.getChild(1).getText();
				if (this.getTreeStack().getWorkflowStack().hasVariable(referalText) && this.getTreeStack().getWorkflowStack().isNView(referalText)) {
					ValueInterface valObj =new ExternalValueObject(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
					getTreeStack().getWorkflowStack().addVariable(varName, valObj);
				}
				if (clauseDetailsTree.getChild(1).getType() == 191) {
					referalText = clauseDetailsTree.getChild(1).getChild(0).getText();
				}
				if (!referalText.toUpperCase().equals("OLD")) {
					getTreeStack().addReferralQueryObjects(referalText, workflowStatement);
					if (getTreeStack().getColumnsList(varName) != null) {
						workflowStatement.setFetchFieldDataCollection(true);
					}
				}

				delugeStmt = workflowStatement;
			} else {
				// A type 135 call is rebuilt, analyzed and converted from the captured source node
				// into a list iterator, without registering a referral.
				if (clauseDetailsTree.getChild(1).getType() == 135) {
					// rebuild the call node as a FUNCTION subtree before analysing it
					CommonTree functionNodeTree = (CommonTree) clauseDetailsTree.getChild(1);
					CommonTree functionTree = new CommonTree(new CommonToken(29,"FUNCTION"));
					CommonTree childTree = new CommonTree(new CommonToken(810,functionNodeTree.getChild(0).getText()));

					if (functionNodeTree.getFirstChildWithType(31) != null)
						childTree.addChild(functionNodeTree.getFirstChildWithType(31));

					if (functionNodeTree.getFirstChildWithType(33) != null)
						childTree.addChild(functionNodeTree.getFirstChildWithType(33));

					functionTree.addChild(childTree);
					functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(),functionTree);
					this.analyzeExpression((CommonTree) clauseDetailsTree.getChild(1));
					// The captured source node is converted, not the rebuilt FUNCTION tree.
					delugeStmt = new ListIterator(TreeToExpressionConverter.convertToExpression(clauseDetailsSubTree, reference), varName, clauseDetailsSubTree.getLine());
				} else {
					// Other sources are list iterators registered as referrals of their text.
					ListIterator workflowStatement = new ListIterator(sourceVariableNameExpr, varName,clauseDetailsSubTree.getLine());
					delugeStmt = workflowStatement;
					this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
				}
			}

			if (statementTemplate != null) {
				delugeStmt.setTransactionLayer(getWfAnalyzer().createTransactionLayer(trans));
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return delugeStmt;
	}

	
	/**
	 * Builds a CPA update of several columns from the DO node, its type 16 fields, criteria and
	 * sort; failures are logged at INFO and give null.
	 */
	public UpdateMultiColumnStatement analyzeCPAUpdateStatement(CommonTree statement) {
		UpdateMultiColumnStatement updateStatement = null;
		try {
			// The DO node's first child is analyzed first, recording a variable if that is what it
			// holds.
			analyzeExpression((CommonTree)statement.getChild(0).getChild(0));
			CommonTree doTree = (CommonTree)statement.getChild(0);
			String variableName = doTree.getChild(0).getText();
			CommonTree fields = (CommonTree)statement.getFirstChildWithType(16);
			NView refForm = null;
			String formObj = doTree.getChild(0).getText();
			// When the first child's text is not a number, formID stays 0: the statement is still
			// built, but criteria analysis and the query former are skipped.
			Long formID = 0L;
			try {
				formID = Long.valueOf(formObj);
			}catch(Exception ex) {
				LOGGER.log(Level.INFO, ex.getMessage());
			}
			HashMap<Long, Object> formComps = new HashMap<Long, Object>();
			for(int fieldCnt=0; fieldCnt < fields.getChildCount(); fieldCnt++) {
				CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
				if(fieldTree.getChild(0).getType()!=815) {
					throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
				}
				Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
				CommonTree valTree = (CommonTree)fieldTree.getChild(1);
				analyzeExpression(valTree);
				valTree= (CommonTree)fieldTree.getChild(1);
				// Any field with a sub-id child groups its value under that sub-id, whatever the
				// field kind, so several parts of one field accumulate in one map.
				if(fieldTree.getChild(0).getChild(0)!=null) { // nested field: values are grouped by sub-field id
					HashMap<Long, Object> hashVal=formComps.get(formCompID)==null ? new HashMap<Long,Object>(): (HashMap<Long,Object>)formComps.get(formCompID);
					Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
					hashVal.put(subVarID, valTree);
					formComps.put(formCompID, hashVal);
				}
				else {
					formComps.put(formCompID, valTree);
				}
			}
			// Criteria and sort come from the DO node here, not from a sort-and-range child.
			CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
			CommonTree sortTree = (CommonTree)doTree.getFirstChildWithType(39);
			// The statement keeps the trees and the variable name read from the DO node.
			updateStatement = new UpdateMultiColumnStatement(statement, formID, criteriaTree, sortTree, formComps, variableName);
			// Only a numeric form id gets criteria analysis and an UPDATE former.
			if(formID != 0L) {
				analyzeCriteria(criteriaTree);
				refForm = reference.getSymbolTable().getNView(formID);
				QueryFormer updateQueryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refForm != null ? refForm.getFormID() : null);
				updateStatement.setQueryFormer(updateQueryFormer);
			}
		}catch(Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage());
		}
		return updateStatement;
	}
	
	/**
	 * Same as analyzeCPAUpdateStatement with values, criteria and sort converted to expressions.
	 */
	public UpdateMultiColumnStatement analyzeCPAUpdateStatementForExpr(CommonTree statement) {
		UpdateMultiColumnStatement updateStatement = null;
		try {
			analyzeExpression((CommonTree)statement.getChild(0).getChild(0));
			CommonTree doTree = (CommonTree)statement.getChild(0);
			String variableName = doTree.getChild(0).getText();
			CommonTree fields = (CommonTree)statement.getFirstChildWithType(16);
			NView refForm = null;
			String formObj = doTree.getChild(0).getText();
			Long formID = 0L;
			try {
				formID = Long.valueOf(formObj);
			}catch(Exception ex) {
				LOGGER.log(Level.INFO, ex.getMessage());
			}
			HashMap<Long, Object> formComps = new HashMap<Long, Object>();
			for(int fieldCnt=0; fieldCnt < fields.getChildCount(); fieldCnt++) {
				CommonTree fieldTree = (CommonTree) fields.getChild(fieldCnt);
				if(fieldTree.getChild(0).getType()!=815) {
					throw ExecutionException.getInstance(100, "dataTypError", "fieldNotPresentCause", fieldTree.getLine());
				}
				Long formCompID = Long.valueOf(fieldTree.getChild(0).getText());
				CommonTree valTree = (CommonTree)fieldTree.getChild(1);
				analyzeExpression(valTree);
				valTree= (CommonTree)fieldTree.getChild(1);
				if(fieldTree.getChild(0).getChild(0)!=null) { // nested field: values are grouped by sub-field id
					HashMap<Long, Object> hashVal=formComps.get(formCompID)==null ? new HashMap<Long,Object>(): (HashMap<Long,Object>)formComps.get(formCompID);
					Long subVarID = Long.valueOf(fieldTree.getChild(0).getChild(0).getText());
					hashVal.put(subVarID, TreeToExpressionConverter.convertToExpression(valTree, reference));
					formComps.put(formCompID, hashVal);
				}
				else {
					formComps.put(formCompID, TreeToExpressionConverter.convertToExpression(valTree, reference));
				}
			}
			CommonTree criteriaTree = (CommonTree)doTree.getFirstChildWithType(8);
			CommonTree sortTree = (CommonTree)doTree.getFirstChildWithType(39);
			// Criteria are converted before analyzeCriteria runs below; a missing criteria node
			// gives null.
			FetchCriteria<?, ?> criteria = criteriaTree != null ? TreeToExpressionConverter.getFetchCriteria(criteriaTree, reference) : null;
			// A missing sort node gives an empty array rather than null.
			FetchRecordExpression.SortColumn[] sortCols = sortTree != null ? TreeToExpressionConverter.getSortColumns(sortTree) : new FetchRecordExpression.SortColumn[0];  
			// The statement is built from the converted parts and the line.
			updateStatement = new UpdateMultiColumnStatement(formID, criteria, sortCols, formComps, variableName, statement.getLine());
			if(formID != 0L) {
				// Criteria analysis follows conversion here, so referrals are recorded but
				// rewrites do not reach the converted criteria.
				analyzeCriteria(criteriaTree);
				refForm = reference.getSymbolTable().getNView(formID);
				QueryFormer updateQueryFormer = new QueryFormer(QueryFormer.QueryType.UPDATE, refForm != null ? refForm.getFormID() : null);
				updateStatement.setQueryFormer(updateQueryFormer);
			}
		}catch(Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage());
		}
		return updateStatement;
	}
	
	/**
	 * Analyzes each value under the type 232 content node; the task keeps the tree.
	 */
	public DelugeStatement analyzeFtpTask(String variableName, CommonTree statementTree) {
		// A missing content node skips analysis.
		CommonTree ftpContentTree = (CommonTree) statementTree.getFirstChildWithType(232);
		if(ftpContentTree != null) {
			for(int argInd = 0; argInd < ftpContentTree.getChildCount(); argInd++) {
				analyzeExpression((CommonTree)ftpContentTree.getChild(argInd).getChild(0));
			}
		}
		// The task is built from the variable and the tree.
		return new FtpTask(variableName, statementTree);
	}
	
	/**
	 * Same analysis, then the options are converted into FtpTaskInfo.
	 */
	public DelugeStatement analyzeFtpTaskForExprFlow(String variableName, CommonTree statementTree) {
		CommonTree ftpContentTree = (CommonTree) statementTree.getFirstChildWithType(232);
		if(ftpContentTree != null) {
			for(int argInd = 0; argInd < ftpContentTree.getChildCount(); argInd++) {
				analyzeExpression((CommonTree)ftpContentTree.getChild(argInd).getChild(0));
			}
		}
		// The sftp flag is set when the statement has a second child.
		CommonTree sftpTree = (CommonTree)statementTree.getChild(1);
		boolean isSftp = sftpTree != null;
		// The type 232 content node is required for reading the options, each an optional child
		// whose first child holds the value.
		CommonTree hostTree = ftpContentTree.getFirstChildWithType(311)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(311).getChild(0): null;
		DelugeExpression hostExpression = hostTree == null ? null : TreeToExpressionConverter.convertToExpression(hostTree, reference);
		CommonTree portTree = ftpContentTree.getFirstChildWithType(312)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(312).getChild(0): null;
		DelugeExpression portExpression = portTree == null ? null : TreeToExpressionConverter.convertToExpression(portTree, reference);
		CommonTree actionTree = ftpContentTree.getFirstChildWithType(248)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(248).getChild(0): null;
		String actionType = actionTree == null ? null : actionTree.getText();
		CommonTree pathTree = ftpContentTree.getFirstChildWithType(276)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(276).getChild(0): null;
		DelugeExpression pathExpression = pathTree == null ? null : TreeToExpressionConverter.convertToExpression(pathTree, reference);
		CommonTree filesTree = ftpContentTree.getFirstChildWithType(250)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(250).getChild(0): null;
		DelugeExpression filesExpression = filesTree == null ? null : TreeToExpressionConverter.convertToExpression(filesTree, reference);
		CommonTree connectionTree = ftpContentTree.getFirstChildWithType(60)!=null ? (CommonTree)ftpContentTree.getFirstChildWithType(60).getChild(0): null;
		DelugeExpression connectionExpression = connectionTree == null ? null : TreeToExpressionConverter.convertToExpression(connectionTree, reference);
		FtpTask.FtpTaskInfo ftpTaskInfo = new FtpTask.FtpTaskInfo(isSftp, hostExpression, portExpression, actionType, pathExpression, filesExpression, connectionExpression);
		// The task is built without a line number.
		return new FtpTask(ftpTaskInfo, variableName);
	}
	
	/**
	 * The type 236 content node is required; each child's first child is analyzed.
	 */
	public DelugeStatement analyzeZiaTask(String variableName, CommonTree statementTree) {
		CommonTree ziaContentTree = (CommonTree) statementTree.getFirstChildWithType(236);
		for(int argInd = 0; argInd < ziaContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)ziaContentTree.getChild(argInd).getChild(0));
		}
		// The task keeps the tree.
		return new ZiaTask(variableName, statementTree);
	}
	
	/**
	 * Same analysis, then each option is converted.
	 */
	public DelugeStatement analyzeZiaTaskForExprFlow(String variableName, CommonTree statementTree) {
		CommonTree ziaContentTree = (CommonTree) statementTree.getFirstChildWithType(236);
		for(int argInd = 0; argInd < ziaContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)ziaContentTree.getChild(argInd).getChild(0));
		}
		// Options are optional; a missing one gives a null expression.
		CommonTree messageTree = ziaContentTree.getFirstChildWithType(635)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(635).getChild(0): null;
		DelugeExpression messageExpression = messageTree == null ? null : TreeToExpressionConverter.convertToExpression(messageTree, reference);
		CommonTree filesTree = ziaContentTree.getFirstChildWithType(250)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(250).getChild(0): null;
		DelugeExpression filesExpression = filesTree == null ? null : TreeToExpressionConverter.convertToExpression(filesTree, reference);
		CommonTree contextTree = ziaContentTree.getFirstChildWithType(313)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(313).getChild(0): null;
		DelugeExpression contextExpression = contextTree == null ? null : TreeToExpressionConverter.convertToExpression(contextTree, reference);
		CommonTree parametersTree = ziaContentTree.getFirstChildWithType(315)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(315).getChild(0): null;
		DelugeExpression paramExpression = parametersTree == null ? null : TreeToExpressionConverter.convertToExpression(parametersTree, reference);
		CommonTree vendorTree = ziaContentTree.getFirstChildWithType(314)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(314).getChild(0): null;
		DelugeExpression vendorExpression = vendorTree == null ? null : TreeToExpressionConverter.convertToExpression(vendorTree, reference);
		CommonTree modelTree = ziaContentTree.getFirstChildWithType(316)!=null ? (CommonTree)ziaContentTree.getFirstChildWithType(316).getChild(0): null;
		DelugeExpression modelExpression = modelTree == null ? null : TreeToExpressionConverter.convertToExpression(modelTree, reference);
		ZiaTask.ZiaTaskInfo ziaTaskInfo = new ZiaTask.ZiaTaskInfo(messageExpression, filesExpression, contextExpression, paramExpression, vendorExpression, modelExpression);
		// Argument order must match the task info constructor.
		return new ZiaTask(variableName, statementTree.getLine(), ziaTaskInfo);
	}
	
	/**
	 * The type 238 content node is required; each child's first child is analyzed.
	 */
	public DelugeStatement analyzeTriggerAIAgent(String variableName, CommonTree statementTree) {
		CommonTree triggerAIAgentContentTree = (CommonTree) statementTree.getFirstChildWithType(238);
		for(int argInd = 0; argInd < triggerAIAgentContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)triggerAIAgentContentTree.getChild(argInd).getChild(0));
		}
		// The task keeps the tree.
		return new TriggerAIAgent(variableName, statementTree);
	}
	
	/**
	 * Same analysis, then the agent name, query, parameters and files are converted.
	 */
	public DelugeStatement analyzeTriggerAIAgentForExprFlow(String variableName, CommonTree statementTree) {
		CommonTree triggerAIAgentContentTree = (CommonTree) statementTree.getFirstChildWithType(238);
		for(int argInd = 0; argInd < triggerAIAgentContentTree.getChildCount(); argInd++) {
			analyzeExpression((CommonTree)triggerAIAgentContentTree.getChild(argInd).getChild(0));
		}
		CommonTree agentNameTree = triggerAIAgentContentTree.getFirstChildWithType(317)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(317).getChild(0): null;
		DelugeExpression agentExpression = agentNameTree == null ? null : TreeToExpressionConverter.convertToExpression(agentNameTree, reference);
		CommonTree queryTree = triggerAIAgentContentTree.getFirstChildWithType(318)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(318).getChild(0): null;
		DelugeExpression queryExpression = queryTree == null ? null : TreeToExpressionConverter.convertToExpression(queryTree, reference);
		// Parameters come from the type 242 child, the same type the URL task uses for its request
		// map.
		CommonTree paramtersTree = triggerAIAgentContentTree.getFirstChildWithType(242)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(242).getChild(0): null;
		DelugeExpression parametersExpression = paramtersTree == null ? null : TreeToExpressionConverter.convertToExpression(paramtersTree, reference);
		CommonTree filesTree = triggerAIAgentContentTree.getFirstChildWithType(250)!=null ? (CommonTree)triggerAIAgentContentTree.getFirstChildWithType(250).getChild(0): null;
		DelugeExpression filesExpression = filesTree == null ? null : TreeToExpressionConverter.convertToExpression(filesTree, reference);
		TriggerAIAgent.TriggerAIAgentInfo triggerAIAgentInfo = new TriggerAIAgent.TriggerAIAgentInfo(agentExpression, queryExpression, parametersExpression, filesExpression);
		// The task is built from converted options and the line.
		return new TriggerAIAgent(variableName, triggerAIAgentInfo, statementTree.getLine());
	}
	
	public DelugeStatement analyzeCommentStatement(CommonTree statementTree) {
		CommentStatement commentStatement = null;
		try {
			// Construction failures are caught and null is returned.
			commentStatement = new CommentStatement(statementTree);
		} catch (Exception e) {
			ExecutionException.getInstance(105, "invalidStatementCause", "invalidStatementCause", statementTree.getLine());
		}
		return commentStatement;
	}
}
