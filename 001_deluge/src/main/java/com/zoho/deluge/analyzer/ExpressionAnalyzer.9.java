package com.zoho.deluge.analyzer;
import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.BlockStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.ListIterator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Builds iterator statements for record loops. The loop clause is child 0 of the statement: its
 * child 0 is the loop variable name and child 1 the iterated node. reference is null until
 * assigned and is dereferenced without checks, so it must be set before either method runs.
 */
public class ExpressionAnalyzer {
	private DelugeReferencer reference = null;
	private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

	/**
	 * Produces a ListIterator or a v1 RecordIterator from the node type of the iterated
	 * expression. Any exception inside the try is logged and swallowed, so the result is null if
	 * it fails before a branch assigns delugeStmt. If it fails after that, a partly configured
	 * statement is returned.
	 */
	public DelugeStatement analyzeCPARecordIterator(CommonTree statementTree) {
		CommonTree clauseDetailsTree = (CommonTree) statementTree.getChild(0);
		// This call sits outside the try, so its exceptions reach the caller instead of being
		// logged.
		this.analyzeExpression(clauseDetailsTree);
		String varName = clauseDetailsTree.getChild(0).getText();
		BlockStatement delugeStmt = null;
		try {
			// The body (type 6) is analysed before any branch registers the loop variable. Its
			// transaction is attached at the end only when a body exists.
			CommonTree statementTemplate = (CommonTree) statementTree.getFirstChildWithType(6);
			Transaction trans = null;

			if (statementTemplate != null) {
				trans = getWfAnalyzer().analyzeTree(statementTemplate, true);
			}

			int exprType = clauseDetailsTree.getChild(1).getType();
			// iterated node carries a form ID
			if (exprType == 815) {
				// Non-numeric text throws NumberFormatException here, which the catch below turns
				// into a null result.
				Long formId = Long.valueOf(clauseDetailsTree.getChild(1).getText());
				// Taken when the form is a component of the current view or is unknown to the
				// symbol table. Otherwise the form is resolved from the symbol table in the else
				// branch.
				if (((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId)))
						|| reference.getSymbolTable().getNView(formId) == null) {
					// A subform iterated inside a client or validation based action gets a query
					// and client update analysis. Other cases get at most a variable registration.
					if ((reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction()) && reference.getNView().hasNViewComp(formId) && reference.getNView().getNViewCompDetail(formId).isSubForm()) {
						ListIterator workflowStatement = new ListIterator(statementTree,varName);
						delugeStmt = workflowStatement;
						NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formId);
						NView refForm = nviewComp.getRefNView();
						ValueInterface valObj = new ExternalValueObject(refForm);
						valObj.setFormCompName(nviewComp.getLinkName());
						getTreeStack().getWorkflowStack().addVariable(varName, valObj);
						// A missing referenced view yields a SELECT with a null form ID rather
						// than an exception.
						QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
						workflowStatement.setQueryFormer(qryFormer);
						iterateReferrals(varName, qryFormer, true, null);
						analyzeClientUpdateStatement(statementTree, nviewComp, varName);
						this.addReferral(clauseDetailsTree.getChild(1).getText(), workflowStatement);
					} else {
						ListIterator workflowStatement = new ListIterator(statementTree,varName);
						delugeStmt = workflowStatement;
						if ((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId))) {
							NViewComponent nviewComp = reference.getNView().getNViewCompDetail(formId);
							// Only lookup components register the loop variable. For any other
							// component the variable is not added to the workflow stack and no
							// query former is set.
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
				CommonTree fetchTree = (CommonTree) clauseDetailsTree.getChild(1);
				CommonTree doTree = (CommonTree) fetchTree.getFirstChildWithType(26);
				Long formId = Long.valueOf(doTree.getChild(0).getText());
				NView refForm = reference.getSymbolTable().getNView(formId);
				ValueInterface valObj = new ExternalValueObject(refForm);
				getTreeStack().getWorkflowStack().addVariable(varName, valObj);
				QueryFormer qryFormer = new QueryFormer(QueryFormer.QueryType.SELECT,refForm != null?refForm.getFormID():null);
				// Criteria (type 8) hang under the type 26 node, next to the form ID in its first
				// child. Sort (40) and range (41) hang under a type 39 node of the fetch tree.
				CommonTree criteria = (CommonTree) doTree.getFirstChildWithType(8);
				CommonTree sortRange = (CommonTree) fetchTree.getFirstChildWithType(39);
				CommonTree sortTree = null;
				CommonTree rangeTree = null;
				if (sortRange != null) {
					sortTree = (CommonTree) sortRange.getFirstChildWithType(40);
					rangeTree = (CommonTree) sortRange.getFirstChildWithType(41);
					if (rangeTree != null) {
						// A range node must carry a start child (42), which is read without a null
						// check. The end (43) is optional.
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
				com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(statementTree,varName);
				String referalText = clauseDetailsTree.getChild(1).getText();
				// When the source is itself a view variable, the loop variable takes the same
				// reference form.
				if (this.getTreeStack().getWorkflowStack().hasVariable(referalText) && this.getTreeStack().getWorkflowStack().isNView(referalText)) {
					ValueInterface valObj =new ExternalValueObject(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
					getTreeStack().getWorkflowStack().addVariable(varName, valObj);
				}
				// For a type 191 node the referral name is its first child's text, not the node's
				// own text.
				if (clauseDetailsTree.getChild(1).getType() == 191) {
					referalText = clauseDetailsTree.getChild(1).getChild(0).getText();
				}

				// OLD is compared case-insensitively. For it no referral query objects are added
				// and field data fetching is never switched on.
				if (!referalText.toUpperCase().equals("OLD")) {
					getTreeStack().addReferralQueryObjects(referalText, workflowStatement);
					if (getTreeStack().getColumnsList(varName) != null) {
						workflowStatement.setFetchFieldDataCollection(true);
					}
				}
				delugeStmt = workflowStatement;
			} else {
				ListIterator workflowStatement = new ListIterator(statementTree,varName);
				delugeStmt = workflowStatement;
				if (clauseDetailsTree.getChild(1).getType() == 135) {
					// rebuild the call node as a FUNCTION subtree before analysing it
					CommonTree functionNodeTree = (CommonTree) clauseDetailsTree.getChild(1);
					// Token 29 carries the literal text FUNCTION. The 810 node takes the called
					// name, and children of type 31 and 33 are moved under it when present.
					CommonTree functionTree = new CommonTree(new CommonToken(29,"FUNCTION"));
					CommonTree childTree = new CommonTree(new CommonToken(810,functionNodeTree.getChild(0).getText()));

					if (functionNodeTree.getFirstChildWithType(31) != null)
						childTree.addChild(functionNodeTree.getFirstChildWithType(31));

					if (functionNodeTree.getFirstChildWithType(33) != null)
						childTree.addChild(functionNodeTree.getFirstChildWithType(33));

					functionTree.addChild(childTree);
					// The rebuilt tree replaces the call node at the same index. That makes
					// getChild(1) below return the FUNCTION tree, which is the tree that gets
					// analysed.
					functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(),functionTree);
					this.analyzeExpression((CommonTree) clauseDetailsTree.getChild(1));
				} else {
					// The iterated node's text is registered as a referral pointing at this
					// iterator.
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
	 * Same branching as analyzeCPARecordIterator, but the iterators are built from a converted
	 * source expression, its text and a line number instead of from the statement tree. Work
	 * before the try is not guarded by the catch.
	 */
	public DelugeStatement analyzeCPARecordIteratorForExpr(CommonTree statementTree) {
		CommonTree clauseDetailsTree = (CommonTree) statementTree.getChild(0);
		// This node is captured before the call-node rebuild below. In that branch it still refers
		// to the original call node after the swap.
		CommonTree clauseDetailsSubTree = (CommonTree) clauseDetailsTree.getChild(1);
		this.analyzeExpression(clauseDetailsTree);
		String sourceVariableName = clauseDetailsSubTree.getText();
		DelugeExpression sourceVariableNameExpr = TreeToExpressionConverter.convertToExpression(clauseDetailsSubTree, reference);
		String varName = clauseDetailsTree.getChild(0).getText();
		BlockStatement delugeStmt = null;
		try {
			CommonTree statementTemplate = (CommonTree) statementTree.getFirstChildWithType(6);
			Transaction trans = null;

			if (statementTemplate != null) {
				trans = getWfAnalyzer().analyzeTree(statementTemplate, true);
			}

			int exprType = clauseDetailsTree.getChild(1).getType();
			// iterated node carries a form ID
			if (exprType == 815) {
				Long formId = Long.valueOf(clauseDetailsTree.getChild(1).getText());
				if (((reference.getNView() != null) && (reference.getNView().hasNViewComp(formId)))
						|| reference.getSymbolTable().getNView(formId) == null) {
					if ((reference.getSystemProp().isClientBasedAction() || reference.getSystemProp().isValidationBasedAction())  && reference.getNView().hasNViewComp(formId) && reference.getNView().getNViewCompDetail(formId).isSubForm()) {
						// The subform case takes its line from the statement. The other iterators
						// take it from the source node.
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

				// The iterator gets a fresh conversion of the whole fetch node. Criteria, sort and
				// range are analysed above but not set on the statement separately.
				com.zoho.deluge.v1.statements.RecordIterator workflowStatement = new com.zoho.deluge.v1.statements.RecordIterator(TreeToExpressionConverter.convertToExpression(clauseDetailsSubTree, reference), varName,sourceVariableName,clauseDetailsSubTree.getLine());

				workflowStatement.setQueryFormer(qryFormer);

				iterateReferrals(varName, qryFormer, true, null);
				delugeStmt = workflowStatement;
			} else if (getTreeStack().hasReferral(varName) && exprType != 135) {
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
					// The expression is converted from the node captured before the swap, while
					// analysis ran on the rebuilt FUNCTION tree.
					delugeStmt = new ListIterator(TreeToExpressionConverter.convertToExpression(clauseDetailsSubTree, reference), varName, clauseDetailsSubTree.getLine());
				} else {
					// A plain source gets a list iterator, and its text is registered as a
					// referral to that iterator.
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
}
