/*
 * Runs a for-each loop over records: each of the two entry points turns a source into an Iterator
 * plus the ValueInterface that owns it, then passes both to the LoopingStatement loop. execute
 * reads the source from the parsed ANTLR statement tree and from the criteria, sort and range
 * trees given to setCriteria. executeUsingExpr reads it from the DelugeExpression and source
 * variable name given to the four-argument constructor. With a query former, the source is a
 * field-data collection, a dot/path value, or a new fetch built from sort, range and criteria.
 * Without one, it is an existing workflow variable, and errors are filed rather than thrown, with
 * the loop still entered afterwards.
 */
package com.zoho.deluge.v1.statements;

import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.DSFetchUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.LoopingStatement;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class RecordIterator extends LoopingStatement {

	/**
	 * Criteria, sort and range parse trees read only by execute; a null sort or range tree leaves
	 * that part of the query to the defaults applied there.
	 */
	private CommonTree criteriaTree					=	null;
	private CommonTree sortTree						=	null;
	private CommonTree rangeTree					=	null;
	/**
	 * When true and a query former exists, both entry points loop over the object returnClone
	 * gives back for the source variable instead of running a fetch.
	 */
	private boolean isFetchFieldDataCollection		=	false;
	
	private static final Logger LOGGER 						=   Logger.getLogger(RecordIterator.class.getName());
	/**
	 * Source read by executeUsingExpr: a DotExpression is evaluated directly, a
	 * FetchRecordExpression supplies sort, range and criteria, and any other type gets no sort and
	 * null criteria.
	 */
	private DelugeExpression sourceExpression = null;
	private String sourceVariableName = null;

	protected RecordIterator() {
	}

	public RecordIterator(CommonTree statementTree,String variableName) {
		super(statementTree,variableName);
	}

	/**
	 * Holds the inputs executeUsingExpr reads in place of the statement tree.
	 */
	public RecordIterator(DelugeExpression sourceExpression, String iteratorKey, String sourceVariableName, int lineNo) {
		super(iteratorKey, lineNo);
		this.sourceExpression = sourceExpression;
		this.sourceVariableName = sourceVariableName;
	}
	
	/**
	 * Stores the trees execute applies to the query former each time it fetches, so call this
	 * before execute.
	 */
	public void setCriteria(CommonTree criteriaTree, CommonTree sortTree, CommonTree rangeTree) {
		this.criteriaTree = criteriaTree;
		this.sortTree = sortTree;
		this.rangeTree = rangeTree;
	}
	
	public void setFetchFieldDataCollection(boolean isFetchFieldDataCollection) {
		this.isFetchFieldDataCollection = isFetchFieldDataCollection;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		// Both stay null if resolving the source fails, and are passed to the loop as they are.
		Iterator collection				=	null;
		ValueInterface parentObj = null;
		try {
			if(hasQueryFormer()) {
				if(isFetchFieldDataCollection) {
					// Child 1 of child 0 is the node getExpressionTree returns; its text names the
					// variable holding the field-data collection.
					CommonTree expr     = (CommonTree) statementTree.getChild(0).getChild(1);
			        ValueInterface valobj     =   getValueObject(expr.getText(), referencer);
			        ValueInterface recHolder  = valobj.returnClone();
			        // The object passed to updateValue is the same one the iterator comes from and
			        // the one that becomes parentObj.
			        updateValue(recHolder, referencer);
			        collection			=	recHolder.getIterator();
			
					parentObj			=	recHolder;
				}
                else if(getExpressionTree().getType()==191)
                {
                	CommonTree fetchDet       =    (CommonTree) getExpressionTree().getChild(0);
     		        int pathCount         =   fetchDet.getChildCount();
      		        ValueInterface valobj =   getValueObject(fetchDet.getText(), referencer);
	   			    // For a tree of node type 191 the whole tree is evaluated and cast to
	   			    // ExternalValueObject, so any other result type raises ClassCastException and
	   			    // ends in the generic catch below.
	   			    ValueInterface valob =  (ExternalValueObject) referencer.getExprEvaluator().evaluateExpression(getExpressionTree());
	   			    updateValue(valob, referencer);
	   			    collection				  =	 valob.getIterator();
					parentObj     			 =	 valob;
                }
				else {
					NView refNView;
					refNView	=	referencer.getSymbolTable().getNView(qryFormer.getFormID());
					if(sortTree != null) {
						DSFetchUtil.setSortToQueryFormer(qryFormer, sortTree,referencer);
					}
					// Any range already on the query former is cleared before a new one is set, so
					// without a range tree only the user's range limit, or no range, applies.
					qryFormer.removeRange();
					if(rangeTree != null) {
						DSFetchUtil.setRangeToQueryFormer(qryFormer, rangeTree,referencer);
					} else {
						// At -1 no range is set; any other limit, say 200, gives setRange(0, 200).
						if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1){
							qryFormer.setRange(0,referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit());
						}
					}
					CriteriaFormer cri							=			CriteriaFormer.getInstance(refNView,criteriaTree,null,referencer.getExprEvaluator());
					qryFormer.setCriteriaFormer(cri);
					ValueInterface valob						=			DSFetchUtil.evalFetch(qryFormer,referencer);
				    updateValue(valob, referencer);
				    collection									=			valob.getIterator();
					parentObj									=			valob;
				}
			}
			else{
				// Without a query former the source must already be a variable in the workflow
				// result; otherwise the thrown ExecutionException is wrapped and filed by the
				// catch below.
				if(!getWFResult(referencer).hasVariable(statementTree.getChild(0).getChild(1).getText())) { 
					throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev",-1);
				}
			    ValueInterface valObj   =   getValueObject(statementTree.getChild(0).getChild(1).getText(), referencer);
			    ValueInterface recHolder=   valObj.returnClone();
		        updateValue(recHolder, referencer);
		        collection              =   recHolder.getIterator();
		        
				parentObj               =   recHolder;
			    
			}
		} catch (SQLException sex) {
			// SQL failures are filed under 104 with the statement line; ExecutionExceptions are
			// wrapped in a 111 error that keeps them as root; anything else is logged and filed as
			// a plain 111 error.
			LOGGER.log(Level.SEVERE,"SQLException:",sex );
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", statementTree.getLine());
		}
		catch(ExecutionException ex) {
			ExecutionException ex1				=			ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine());
			ex1.setRootExcep(ex);
			fileError(ex1, referencer);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
			fileError(ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", statementTree.getLine()), referencer);
		}
		
		// Runs even after an error, so the loop can receive a null collection and parent.
		super.execute(referencer,collection,parentObj,true);
	}

	/**
	 * Mirrors execute, but takes its source from sourceExpression and sourceVariableName and
	 * evaluates range and criteria in a new ExecutionContext.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		Iterator collection				=	null;
		ValueInterface parentObj = null;
		ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
		try {
			if(hasQueryFormer()) {
				if(isFetchFieldDataCollection) {
					ValueInterface valobj			=	getValueObject(sourceVariableName, referencer);
			        ValueInterface recHolder		=	valobj.returnClone();
			        updateValueUsingExpr(recHolder, referencer);
			        collection						=	recHolder.getIterator();
			        parentObj						=	recHolder;
				}
                else if(sourceExpression instanceof DotExpression)
                {
	   			    ValueInterface valob =  (ExternalValueObject) sourceExpression.evaluate(executionContext);
	   			    updateValueUsingExpr(valob, referencer);
	   			    collection				  =	 valob.getIterator();
					parentObj     			 =	 valob;
                }
				else {
					NView refNView;
					refNView	=	referencer.getSymbolTable().getNView(qryFormer.getFormID());
					// Null for any other expression type, which means no sort, the default range
					// handling and null criteria passed to CriteriaFormer.
					FetchRecordExpression fetchRecordExpression = sourceExpression instanceof FetchRecordExpression ? (FetchRecordExpression) sourceExpression : null;
					if(fetchRecordExpression != null && fetchRecordExpression.getSortColumns() != null) {
						DSFetchUtil.setSortToQueryFormer(qryFormer, fetchRecordExpression.getSortColumns());
					}
					qryFormer.removeRange();
					if(fetchRecordExpression != null && fetchRecordExpression.getFromRange() != null) {
						// Only a non-null start range leads here; the end range is passed as is.
						DSFetchUtil.setRangeToQueryFormer(qryFormer, fetchRecordExpression.getFromRange(), fetchRecordExpression.getEndRange(),executionContext);
					} else {
						if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1){
							qryFormer.setRange(0,referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit());
						}
					}
					CriteriaFormer<?,?> cri			=			CriteriaFormer.getInstance(refNView, fetchRecordExpression != null ? fetchRecordExpression.getCriteria() : null, null, executionContext);
					qryFormer.setCriteriaFormer(cri);
					ValueInterface valob						=			DSFetchUtil.evalFetch(qryFormer,referencer);
				    updateValueUsingExpr(valob, referencer);
				    collection									=			valob.getIterator();
					parentObj									=			valob;
				}
			}
			else{
				if(!getWFResult(referencer).hasVariable(sourceVariableName)) { 
					throw ExecutionException.getInstance(111, "inputValueunderDev", "inputValueunderDev",-1);
				}
			    ValueInterface valObj   =   getValueObject(sourceVariableName, referencer);
			    ValueInterface recHolder=   valObj.returnClone();
		        updateValueUsingExpr(recHolder, referencer);
		        collection              =   recHolder.getIterator();
				parentObj               =   recHolder;
			}
		} catch (SQLException sex) {
			LOGGER.log(Level.SEVERE,"SQLException:",sex );
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLineUsingExpr());
		}
		catch(ExecutionException ex) {
			ExecutionException ex1				=			ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", getLineUsingExpr());
			ex1.setRootExcep(ex);
			fileError(ex1, referencer);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
			fileError(ExecutionException.getInstance(111, "fetchExcep", "forEachFetchRec", getLineUsingExpr()), referencer);
		}
		
		super.executeUsingExpr(referencer,collection,parentObj,true);
	}


	@Override
	public CommonTree getExpressionTree() {
		if( statementTree != null ) {
			return (CommonTree) statementTree.getChild(0).getChild(1);
		}
		return null;
	}

	public DelugeExpression getSourceExpression() {
		return this.sourceExpression;
	}

}
