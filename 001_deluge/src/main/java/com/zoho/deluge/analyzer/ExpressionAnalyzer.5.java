package com.zoho.deluge.analyzer;

import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.deluge.statements.AssignmentStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.RecordIterator;
import com.zoho.deluge.statements.UpdateStatement;
import com.zoho.deluge.v1.statements.SelectStatement;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.tree.CommonTree;

/**
 * Walks the statements that depend on a script variable, builds or adjusts the query each one
 * needs to fetch its fields, and recurses into the variables those statements introduce.
 */
public class ExpressionAnalyzer {
	
	private DelugeReferencer reference = null;
	private static final Logger LOGGER = Logger.getLogger(ExpressionAnalyzer.class.getName());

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
		List<DelugeStatement> qryObjects = getTreeStack().getReferalQuyerObjects(refVarName);
		ColumnReferencer columnReferencer = getTreeStack().getColumnsList(refVarName);
		// The variable is marked as iterated before any recursion. The assignment branch checks
		// this mark, so assignments that refer to each other are walked once and do not recurse
		// without end.
		getTreeStack().addToIteratedVariables(refVarName);
	
		boolean hasReference = false;
		// Taken from the column list at entry, and recomputed in the iterator branches after that
		// list may have been replaced.
		boolean isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
		boolean varLocalReference = getTreeStack().hasLocalReference(refVarName) ;
		// If the caller already passed a collection, this stays true. Otherwise it follows whether
		// the variable has a local reference. For example, hasCollection false with a local
		// reference gives true.
		boolean isCollection = !hasCollection ? varLocalReference : hasCollection;
	
		NView refForm = null ;
		NViewComponent refComp = null ;
		try{
			WorkflowResult workflowStack = getTreeStack().getWorkflowStack();
		
			ValueInterface valObj ;
			if (workflowStack.hasVariable(refVarName)) {
				refForm = workflowStack.getReferenceForm(refVarName);
				refComp = workflowStack.getValueObject(refVarName).getNViewComponent() ;
			}			
			
			// A referral, local reference or aggregate task alone makes the result true, even when
			// there are no query objects.
			if (getTreeStack().hasReferral(refVarName) || getTreeStack().hasLocalReference(refVarName) || getTreeStack().hasAggregateTask(refVarName)) 
			{
				hasReference = Boolean.TRUE;
			}
			
			if (qryObjects != null) {
				hasReference = true;
				
				for (int statementInd = 0; statementInd < qryObjects.size(); statementInd++) {
				// Reset for every statement so that form hops made while handling one statement do
				// not carry over into the next.
				NView lkpRefForm = refForm;
	
				DelugeStatement statementObj = qryObjects.get(statementInd);
	
					if (statementObj instanceof UpdateStatement) {
					
						UpdateStatement statementInfo = (UpdateStatement) statementObj;
						
						QueryFormer qryFormersample;
						if(statementInfo.getQueryFormer() != null) 
						{
							LOGGER.log(Level.SEVERE, "UpdateStatement with queryFormer for variable: {0}", refVarName);
							qryFormersample = statementInfo.getQueryFormer();
							// An existing update query is reused, but its form ID is overwritten
							// with the caller's form.
							qryFormersample.setFormID(qryFormer.getFormID());
						}	
						else 
						{
							// Created once and stored on the statement, so later passes reuse it.
							qryFormersample = new QueryFormer(QueryFormer.QueryType.UPDATE, qryFormer != null ? qryFormer.getFormID() : null);
							statementInfo.setQueryFormer(qryFormersample);
						}
					
						String pkColumn = lkpRefForm.getPk();
						
						HashMap<Long, Object> columns = statementInfo.getColumnsToBeUpdated();
						Iterator<Long> idsList =columns.keySet().iterator();
						
						while (idsList.hasNext()) 
						{
							
							Long updColID = (Long) idsList.next();
							
							NViewComponent updComp = lkpRefForm.getNViewCompDetail(updColID);
							
							// A lookup with no relation table makes the update target the
							// referenced form, so the form ID and primary key switch to that form.
							// The criteria is set once after the loop, so the last such column
							// decides the key.
							if (updComp.isLookup() && updComp.getRelTableName() == null) {
								NView compRefForm = updComp.getRefNView();
								qryFormersample.setFormID(compRefForm.getFormID());
								pkColumn = compRefForm.getPk();
							} else if(updComp.isGroupField()){
								
								columnReferencer = getTreeStack().getColumnsList(refVarName);
							}
							
							// Each field used by the updated column is registered as a direct
							// referral of the variable, so that field is selected when the
							// variable is fetched. The column list is re-read afterwards so
							// addcolref sees the entries just added.
							List<Long> referredColumns = reference.getExternalExecutor().getReferredFields(updColID);
							for(Long compId : referredColumns) {
								getTreeStack().addDirectReferrals(refVarName, compId, compId);
							}
							
							if(!referredColumns.isEmpty()) {
								columnReferencer = getTreeStack().getColumnsList(refVarName);
							}
	
							addcolref(statement, columnReferencer);
						}
						
						try {
							// The criteria is keyed on the primary key with a null value. A
							// failure is only logged, so the analysis goes on.
							qryFormersample.setCriteriaMap(pkColumn, null);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, e.getMessage());
						}

					} else if (statementObj instanceof RecordIterator) {
	
						// Looping yields many rows, so the single-row range at the end is not
						// applied.
						isCollection = true ;
						RecordIterator recIterator = (RecordIterator) statementObj;	
						// With an outer query present, the loop fetches no data of its own.
						// Without one, the iterator gets a new SELECT and the qryFormer parameter
						// is replaced by it, so later statements in this loop, and the range, sort
						// and fetch-all steps at the end, all act on that new query.
						if  (qryFormer != null) {	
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
						 * FETCH ENDLESS feature in For Loop, Sample for deluge code given below:
						 * SYNTAX: for each <variableName>  in <for each component>(<Deluge Expression>) ; 
						 *  		for each blog in input.Blog_Nums.Blog_Type
						 *  		Delete blog ;
						 * 
						 */
						
						QueryFormer qryFormersample = qryFormer;
						 
						CommonTree expressionTree = recIterator.getExpressionTree();
						if (expressionTree != null) 
						{
							if (expressionTree.getType() == 191) 
							{	
								isAggreateOrGetAllUsed = ((columnReferencer != null && columnReferencer.hasCollection()) || getTreeStack().hasAggregateTask(refVarName));
								varLocalReference = getTreeStack().hasLocalReference(refVarName) ;
								isCollection = !hasCollection ? varLocalReference : true;		

								CommonTree tempTree = (CommonTree) expressionTree.getChild(0);
								// Walks down the first-child chain, reading each node's text as a
								// component ID. A lookup or subform moves the walk to its
								// referenced form, and the first plain field ends it. Non-numeric
								// text throws NumberFormatException, which is logged and rethrown
								// below.
								while (tempTree != null && tempTree.getChildCount() > 0) 
								{
									tempTree = (CommonTree) tempTree.getChild(0);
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
								
								// Replaces the query set above with one on the form the walk
								// reached.
								qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
								recIterator.setQueryFormer(qryFormersample);
							}
						}
						
						else if (recIterator.getSourceExpression() != null && recIterator.getSourceExpression() instanceof DotExpression) 
						{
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
							
						// The loop variable is bound to the reached form only if it has no value
						// object yet. An existing binding is kept.
						valObj = workflowStack.getValueObject(recIterator.getVariableName());
						if (valObj == null) 
						{
							workflowStack.addVariable(recIterator.getVariableName(), LocalValueObject.getInstance(lkpRefForm));
						}
						
						// Recursion passes hasCollection as true, since the loop variable is one
						// element of a multi-row result.
						iterateReferrals(recIterator.getVariableName(), qryFormersample, true, statement);
	
					} 
					else if (statementObj instanceof com.zoho.deluge.v1.statements.RecordIterator) 
					{
	
						isCollection = true;
	
						com.zoho.deluge.v1.statements.RecordIterator recIterator = (com.zoho.deluge.v1.statements.RecordIterator) statementObj;
	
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
											
						valObj = workflowStack.getValueObject(recIterator.getVariableName());
						if (valObj == null) 
						{
							workflowStack.addVariable(recIterator.getVariableName(), new ExternalValueObject(lkpRefForm));
						}
					
						iterateReferrals(recIterator.getVariableName(), qryFormersample, true, statement);

						addcolref(statement, columnReferencer);
	
					} else if (statementObj instanceof AssignmentStatement) 
					{
	
						AssignmentStatement assignState = (AssignmentStatement) statementObj;
						
						valObj = workflowStack.getValueObject(assignState.getVariableName());
						if (assignState.getExpressionTree() != null) 
						{
							CommonTree funcTree = assignState.getExpressionTree();
							// The variable is bound to the current form unless its right side is a
							// form-related built-in function. For a tree of type 29, the first
							// child's text is the name that is checked.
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
						
						// Recursion happens only for variables not yet walked, which guards
						// against cycles.
						if (!getTreeStack().isIteratedVariables(assignState.getVariableName())) 
						{
							iterateReferrals(assignState.getVariableName(), qryFormer, true, statement);
						}
	
					} else if (statementObj instanceof com.zoho.deluge.statements.SelectStatement) 
					{
						
						com.zoho.deluge.statements.SelectStatement selectStatement = (com.zoho.deluge.statements.SelectStatement) statementObj; 
						
						/***
						 *  selectStatement : 'select' PK | id 'from' for each component '(' da 'where' cl ')'
						 */
						CommonTree expressionTree = selectStatement.getExpressionTree();
						if (expressionTree != null && expressionTree.getType() == 191) 
						{
							CommonTree fetchEndlessTree = (CommonTree) expressionTree.getChild(0);
							long compID = Long.parseLong(fetchEndlessTree.getChild(0).getText());
							// Component lookup starts from the variable's own component when it
							// has one, otherwise from the current form.
							NViewComponent nviewComp = refComp != null ? refComp.getNextComponent(compID) : lkpRefForm.getNViewCompDetail(compID);
							
							int childInd = 1;
							// Follows the remaining IDs only while the current component refers to
							// another form. A plain component stops the walk even if IDs are left
							// over.
							while (nviewComp.getRefNView() != null && childInd < fetchEndlessTree.getChildCount())
							{
								compID = Long.parseLong(fetchEndlessTree.getChild(childInd).getText());
								nviewComp = nviewComp.getNextComponent(compID);
								childInd++;
							} 
							
							// The target form is the referenced form for a subform or lookup, or
							// the component's own form for a group field. Otherwise it is null,
							// the owner form is used instead, and no value object is registered
							// for the select variable.
							lkpRefForm = (nviewComp.isSubForm() || nviewComp.isLookup()) ? nviewComp.getRefNView() : (nviewComp.isGroupField() ? nviewComp.getNView() : null);
							
							if(lkpRefForm == null) {
								lkpRefForm = nviewComp.getNView();
							}
							else {
								valObj = workflowStack.getValueObject(selectStatement.getVariableName());
								
								if (valObj == null && expressionTree.getParent().getChild(0).getType() != 815  )
								{
									LocalValueObject valueObject = LocalValueObject.getInstance(lkpRefForm);
									// The group-field component is stored on the value object.
									// When the recursion for this variable starts, it is read back
									// as refComp and becomes the starting point for component
									// lookups.
									if(nviewComp.isGroupField()) {
										valueObject.setNViewComponent(nviewComp);
									}
									workflowStack.addVariable(selectStatement.getVariableName(), valueObject);
								}							
							}
							
							QueryFormer qryFormersample = new QueryFormer(QueryFormer.QueryType.SELECT, lkpRefForm != null ? lkpRefForm.getFormID() : null);
							
							// Recursion happens only when the select variable has referrals, but
							// the query is attached to the statement either way.
							if (getTreeStack().hasReferral(selectStatement.getVariableName())) 
							{
								iterateReferrals(selectStatement.getVariableName(), qryFormersample, true, statement);
							}
							
							selectStatement.setQueryFormer(qryFormersample);
							
						} 
						else if(selectStatement.getExpression() instanceof DotExpression)
						{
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
			// Select columns are added only when the variable is referenced. The clone, not the
			// shared list from the stack, is passed to the query.
			if(columnReferencer != null) 
			{
				if ( getTreeStack().hasReferral(refVarName) || getTreeStack().hasLocalReference(refVarName)) 
				{
					hasReference = true ;
					if (qryFormer != null ) 
					{
						ColumnReferencer colRef = columnReferencer.CloneColumnReferenecer() ;
						qryFormer.addSelectColumns(refForm != null ? refForm.getFormID() : null, colRef);
					}
				}
			}
			
			if (qryFormer != null && qryFormer.getSortColumns() != null) 
			{
				qryFormer.addSortColumns(refForm.getAddedTimeColumn(), Boolean.TRUE);
			}
	
			// A single-valued variable with no explicit range is limited to range (0, 1), which is
			// the first row only. An explicit range is left unchanged.
			if (!isCollection) 
			{
				if (qryFormer != null && !qryFormer.hasRange()) 
				{
					qryFormer.setRange(0, 1);
				}
			}

			// Aggregates, getAll and local references need every row, so the query is marked to
			// fetch all rows. This is the last change made to the query.
			if ((isAggreateOrGetAllUsed || varLocalReference) && qryFormer != null) 
			{
				qryFormer.markAllRowsToFetched();
			}
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.SEVERE,"Issue with iterateReferrals :: refVarName :: "+refVarName, ex);
			throw ex;
		}
		// True when the variable has a referral, local reference, aggregate task or any dependent
		// statement, which tells the caller its value must be computed.
		return hasReference;
	}
}
