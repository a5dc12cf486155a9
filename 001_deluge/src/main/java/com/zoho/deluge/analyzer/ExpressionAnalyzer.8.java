package com.zoho.deluge.analyzer;

import com.zoho.deluge.execute.Transaction;
import com.zoho.deluge.execute.expression.CriteriaExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.BlockStatement;
import com.zoho.deluge.statements.ElseIFStatement;
import com.zoho.deluge.statements.ElseStatement;
import com.zoho.deluge.statements.IFStatement;
import com.zoho.deluge.statements.ListIterator;
import com.zoho.deluge.statements.RecordIterator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

public class ExpressionAnalyzer {

	private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());
	private DelugeReferencer reference = null;
	
	/**
	 * Builds the loop statement for a for-each over a parse tree. Child 0 of the statement holds
	 * the loop variable (child 0) and the source (child 1). The source's token type decides
	 * between a RecordIterator and a ListIterator. Any exception is logged and swallowed, so the
	 * caller gets whatever was built so far, which may be null.
	 */
	public BlockStatement analyzeRecordIteratorForExpr (CommonTree statementTree) {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);
		CommonTree sourceVarTree = ((CommonTree) iterDetails.getChild(1));
		String sourceVarName = sourceVarTree.getText();
		
		//analyze the source of the List
		analyzeExpression(iterDetails);
		
		String variableName = iterDetails.getChild(0).getText();
		BlockStatement blockStatement = null;
		try {
			// The body is analyzed here, before the iterator exists. Its transaction is kept and
			// only attached once the branch below has produced the iterator.
			CommonTree childStatementsTree = (CommonTree) statementTree.getFirstChildWithType(6);			
			Transaction transaction = null;
			if(childStatementsTree != null) {
				transaction = getWfAnalyzer().analyzeTree(childStatementsTree, true);
			}
			
			int appliedExprType = iterDetails.getChild(1).getType();
			if(appliedExprType == 815) {
				DelugeExpression sourceVarExpr =  TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
				
				// The source text must be numeric here. A non-numeric value throws
				// NumberFormatException, which the catch below logs.
				Long formID = Long.valueOf(iterDetails.getChild(1).getText());
				
				// A special variable registered under this ID wins over both the current NView
				// component and the symbol table lookups.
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
					
					// Only subform components in client-based or validation-based actions get
					// client update analysis and a query former on the iterator.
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
						listIterator.setQueryFormer(qryFormer);

						iterateReferrals(variableName,qryFormer,true, null);
						addReferral(iterDetails.getChild(1).getText(), listIterator);
					}else{
						ListIterator listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
						blockStatement = listIterator;
	
						// Non-lookup components get a plain ListIterator, and no loop variable is
						// put on the workflow stack.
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
					// In a range, the from part is read unconditionally, while the to part is
					// optional.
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
				
				DelugeExpression sourceVarExpr =  TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
				
				RecordIterator recIterator = new RecordIterator(sourceVarExpr, variableName, sourceVarName, sourceVarTree.getLine());
				recIterator.setQueryFormer(qryFormer);
				iterateReferrals(variableName,qryFormer,true,null);
				blockStatement = recIterator;
			}
			else if(getTreeStack().hasReferral(variableName) && appliedExprType != 135) {
				DelugeExpression sourceVarExpr =  TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
				RecordIterator recIterator = new RecordIterator(sourceVarExpr, variableName, sourceVarName, sourceVarTree.getLine());
					
				String referalText = iterDetails.getChild(1).getText();
					
				// The loop variable inherits the form of the source variable only if that source
				// is a known NView variable on the stack.
				if(getTreeStack().getWorkflowStack().hasVariable(referalText) && getTreeStack().getWorkflowStack().isNView(referalText)) {
					ValueInterface valObj = LocalValueObject.getInstance(getTreeStack().getWorkflowStack().getReferenceForm(referalText));
					getTreeStack().getWorkflowStack().addVariable(variableName, valObj);
				}
					
				// For a type-191 source, the referral key is its first child's text, not the text
				// of the node itself.
				if(iterDetails.getChild(1).getType() == 191) {
					referalText = iterDetails.getChild(1).getChild(0).getText();
				}
				// The comparison ignores case, so "old", "Old" and "OLD" are all skipped. Such a
				// source is never registered as a referral query object.
				if(!referalText.toUpperCase().equals("OLD")) {
					getTreeStack().addReferralQueryObjects(referalText, recIterator);
					ColumnReferencer colRef = getTreeStack().getColumnsList(variableName);
					// Field data collection is switched on only when a column list already exists
					// for the loop variable.
					if(colRef != null) {
						recIterator.setFetchFieldDataCollection(true);
					}
				}
				blockStatement = recIterator;
			} else {
				ListIterator listIterator = null;
				// A type-135 source is rebuilt as a type-29 FUNCTION node. Its single type-810
				// child carries the function name and any type-31 and type-33 children.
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
					// The new tree is spliced into the parent at the same index, so
					// iterDetails.getChild(1) now returns functionTree.
					functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(), functionTree);																

					//analyze the source of the List
					analyzeExpression((CommonTree) iterDetails.getChild(1));
					
					// sourceVarTree still points at the replaced node, so the expression is built
					// from functionTree instead.
					DelugeExpression sourceVarExpr = TreeToExpressionConverter.convertToExpression(functionTree, reference);
					listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
				} else if(iterDetails.getChild(1).getType() == 29) {
					analyzeFunction((CommonTree) iterDetails.getChild(1));
					
					DelugeExpression sourceVarExpr     = TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
					listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
				} else {
					DelugeExpression sourceVarExpr    = TreeToExpressionConverter.convertToExpression(sourceVarTree, reference);
					
					listIterator = new ListIterator(sourceVarExpr, variableName, sourceVarTree.getLine());
					
					// Only sources that are neither type 135 nor type 29 are registered as
					// referrals.
					addReferral(iterDetails.getChild(1).getText(), listIterator);
				}
				blockStatement = listIterator;
			}

			if(childStatementsTree != null) {
				blockStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
			}
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in analyzeRecordIteratorForExpr", ex);
		}
		
		return blockStatement;
	}
	
	/**
	 * Rewrites a type-135 source into a FUNCTION tree in place, the same way as the record
	 * iterator does. Any other source type is left untouched, and nothing is returned.
	 */
	public void analyzeListIndexIterator (CommonTree statementTree) {
		CommonTree iterDetails = (CommonTree) statementTree.getChild(0);																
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
			functionNodeTree.getParent().setChild(functionNodeTree.getChildIndex(), functionTree);
			
		}
																				
	}
	
	/**
	 * Analyzes the rule with isLooping set to false.
	 */
	public IFStatement analyzeRuleStatement (CommonTree statementTree) throws Exception {
		return analyzeRuleStatement(statementTree,false);
	}
	
	/**
	 * Builds an IFStatement from the type-8 criteria and the type-6 body. Every child from index 2
	 * onward is treated as an else-if (type 9) or else (type 10) branch.
	 */
	public IFStatement analyzeRuleStatement (CommonTree statementTree, boolean isLooping) throws Exception {
	
		IFStatement ifStatement = new IFStatement(statementTree);

		CommonTree criteriaTree    = (CommonTree) statementTree.getFirstChildWithType(8);
		analyzeSimpleCriteria(criteriaTree);

		CommonTree statementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
		Transaction transaction = null;
		if(statementsTree != null) {
			transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			ifStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
		}
		
		//Iterating through the child statements of if
		int totalNode = statementTree.getChildCount();
		for (int j = 2;j < totalNode;j++) {
			CommonTree childTree = (CommonTree) statementTree.getChild(j);
			statementsTree = (CommonTree) childTree.getFirstChildWithType(6);
			// This is reset on each pass so a branch without a body does not reuse the previous
			// branch's transaction.
			transaction = null;
			if(statementsTree != null) {
				transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			}
			//else-if
			if (childTree.getType() == 9) {
				criteriaTree = (CommonTree) childTree.getFirstChildWithType(8);
				analyzeSimpleCriteria(criteriaTree);

				// An else-if is added even when its body is empty; a null transaction is then
				// passed on to createTransactionLayer.
				ElseIFStatement elseIFState = new ElseIFStatement(childTree, getWfAnalyzer().createTransactionLayer(transaction));
				ifStatement.addElseIFStatement(elseIFState);
			}
			//else-statement
			else if (childTree.getType() == 10 && transaction != null) {
				ElseStatement elseState = new ElseStatement(childTree, getWfAnalyzer().createTransactionLayer(transaction));
				ifStatement.addElseStatement(elseState);
			}
		}	
		return ifStatement;
	}
	
	/**
	 * Same walk as analyzeRuleStatement, but each condition is converted to a CriteriaExpression.
	 * The conversion uses the first child of every type-8 criteria node, so that child must exist.
	 */
	public IFStatement analyzeRuleStatementForExpr (CommonTree statementTree, boolean isLooping) throws Exception {
	
		CommonTree criteriaTree    = (CommonTree) statementTree.getFirstChildWithType(8);
		analyzeSimpleCriteria(criteriaTree);
		
		CriteriaExpression criteriaExpression =  TreeToExpressionConverter.getConditionalCriteria((CommonTree) criteriaTree.getChild(0), reference);

		IFStatement ifStatement = new IFStatement(criteriaExpression, statementTree.getLine());
		
		CommonTree statementsTree = (CommonTree) statementTree.getFirstChildWithType(6);
		Transaction transaction = null;
		if(statementsTree != null) {
			transaction = getWfAnalyzer().analyzeTree(statementsTree, isLooping);
			ifStatement.setTransactionLayer(getWfAnalyzer().createTransactionLayer(transaction));
		}
		
		//Iterating through the child statements of if
		int totalNode = statementTree.getChildCount();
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
	
	public WorkflowAnalyzer getWfAnalyzer() {
		return reference.getWfAnalyzer();
	}
	
}
