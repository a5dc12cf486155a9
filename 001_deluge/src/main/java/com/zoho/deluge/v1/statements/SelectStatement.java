/*
 * Runs a fetch and assigns its result to variableName, with one entry point working from the
 * parsed ANTLR tree and the other from DelugeExpressions. When a query former exists, both first
 * set its sort, range and criteria. Then they either evaluate a dot/path source after attaching
 * the former's column map to the related value object, or run the fetch through DSFetchUtil.
 * Failures are logged and filed as ExecutionExceptions carrying the statement's line, and the base
 * statement step runs afterwards in every case.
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
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class SelectStatement extends StatementImpl {

	/**
	 * Criteria, sort and range trees read only by execute; a null sort or range tree falls back to
	 * the defaults set there.
	 */
	private CommonTree criteriaTree				=			null;
	private CommonTree sortTree						=	null;
	private CommonTree rangeTree						=	null;
	/**
	 * Right-hand expression read by executeUsingExpr: a FetchRecordExpression supplies sort, range
	 * and criteria, a DotExpression selects the path branch.
	 */
	private DelugeExpression expression			=			null;
	private static final Logger LOGGER 						=   Logger.getLogger(SelectStatement.class.getName());

	protected SelectStatement() {
	}

	public SelectStatement(CommonTree statementTree,String variableName,CommonTree criteriaTree,CommonTree sortTree,CommonTree rangeTree) {
		super(statementTree,variableName);
		this.criteriaTree			=			criteriaTree;
		this.sortTree = sortTree;
		this.rangeTree = rangeTree;
	}

	/**
	 * The left expression goes to the base class with the line and variable name; only the right
	 * one is kept here.
	 */
	public SelectStatement(DelugeExpression leftExpression, DelugeExpression rightExpression, String variableName, int lineNo) {
		super(leftExpression, lineNo, variableName);
		this.expression = rightExpression;
	}


	@Override
	public void execute(ExecutionReferencer referencer) {
		referencer.getSystemProperties().getMaxWorkflowStatementLimit();
		NView refNView						=			null;
		try {
			if(hasQueryFormer()) {
				refNView	=	referencer.getSymbolTable().getNView(qryFormer.getFormID());
				if(sortTree != null) {
					DSFetchUtil.setSortToQueryFormer(qryFormer, sortTree,referencer);
				}
				// Clearing first means that without a range tree only the user's range limit, or
				// no range at all, applies.
				qryFormer.removeRange();
				if(rangeTree != null) {
					DSFetchUtil.setRangeToQueryFormer(qryFormer, rangeTree,referencer);
				} else {
					// -1 leaves the fetch without a range; a limit of 500 would give setRange(0,
					// 500).
					if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1){
						qryFormer.setRange(0,referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit());
					}
				}
				CriteriaFormer<?,?> cri							=			CriteriaFormer.getInstance(refNView,criteriaTree,null,referencer.getExprEvaluator());
				qryFormer.setCriteriaFormer(cri);
			}
		
            // An expression tree of node type 191 selects the path branch, which evaluates the
            // tree instead of running the fetch directly.
            if(getExpressionTree().getType()==191)
            {

				// Starts from the assigned variable's value; a fetch node of type 815 keeps it,
				// any other type switches to the variable named by the fetch node's text.
				ValueInterface valob	=getWFResult(referencer).getValueObject(variableName);
            	CommonTree fetchDet       =    (CommonTree) getExpressionTree().getChild(0);
            	String fetVarName=fetchDet.getText();
 		        int pathCount         =   fetchDet.getChildCount();
  		        // The related ID is the last child's text parsed as a Long: with three children
  		        // and child 2 reading 4021, this gives 4021L; non-numeric text throws
  		        // NumberFormatException, caught below.
  		        Long relatedfcid				= Long.valueOf(fetchDet.getChild(pathCount-1).getText());
  		        if(fetchDet.getType()==815)
  		        {
  		        	int a=1;
  		        	int i = a;
  		        }
  		        else
  		        {
  		        	valob	=getWFResult(referencer).getValueObject(fetVarName);
  		        }
  		        		
 		        // Column references from the query former are attached to the chosen value object,
 		        // together with the related ID, before the expression is evaluated.
 		        valob.addComponents(qryFormer.getcolRefMap(), relatedfcid, referencer);
  		        Object val=evalExpression(getExpressionTree(), referencer);
  		        
  		        updateValue(val, referencer);
            }
            else{
            	ValueInterface valob						=			DSFetchUtil.evalFetch(qryFormer,referencer);
            	updateValue(valob, referencer);
            }
			
		} catch (SQLException sex) {
			LOGGER.log(Level.SEVERE,"SQLException:",sex );
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", statementTree.getLine());
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"fetch task deluge not completed::::",ex);
			// An ExecutionException is filed itself, given the statement line if its line is -1,
			// with this generic error naming the variable set as its root; any other exception is
			// filed as the generic error alone.
			ExecutionException ex1							=			ExecutionException.getInstance(111, "fetchExcepErr", "fetchExcepDet", new String[] {variableName}, statementTree.getLine());
			if(ex instanceof ExecutionException) {
				ExecutionException eex						=			(ExecutionException) ex;
				if(eex.getLine() == -1) {
					eex.setLine(statementTree.getLine());
				}
				eex.setRootExcep(ex1);
				fileError(eex,referencer);
			}
			else {
				fileError(ex1,referencer);
			}
		}
		// Runs after the fetch even when it failed and an error was filed.
		super.execute(referencer);
	}

	/**
	 * Same steps as execute, driven by expressions rather than trees, with range and criteria
	 * evaluated in a new ExecutionContext.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
		NView refNView						=			null;
		try {
			if(hasQueryFormer()) {
				// Null for any other expression type, so no sort is set, the default range applies
				// and CriteriaFormer receives null criteria.
				FetchRecordExpression fetchRecordExpression = expression instanceof FetchRecordExpression ? (FetchRecordExpression) expression : null;
				refNView	=	referencer.getSymbolTable().getNView(qryFormer.getFormID());
				if(fetchRecordExpression != null && fetchRecordExpression.getSortColumns() != null) {
					DSFetchUtil.setSortToQueryFormer(qryFormer, fetchRecordExpression.getSortColumns());
				}
				qryFormer.removeRange();
				if(fetchRecordExpression != null && fetchRecordExpression.getFromRange() != null) {
					DSFetchUtil.setRangeToQueryFormer(qryFormer, fetchRecordExpression.getFromRange(), fetchRecordExpression.getEndRange(),executionContext);
				} else {
					if(referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit() != -1){
						qryFormer.setRange(0,referencer.getSystemProperties().getUserExecutionDetails().getRangeLimit());
					}
				}
				CriteriaFormer<?,?> cri							=			CriteriaFormer.getInstance(refNView, fetchRecordExpression == null ? null : fetchRecordExpression.getCriteria(),null,executionContext);
				qryFormer.setCriteriaFormer(cri);
			}
		
            if(expression instanceof DotExpression){
            	DotExpression dotExpression = (DotExpression) expression;
            	DotExpression.Member member = dotExpression.getChild(0);
				ValueInterface valob = getWFResult(referencer).getValueObject(variableName);
            	String fetVarName= member.getText();
 		        int pathCount = member.getChildCount();
 		        // As in execute, the related ID is the last child's text as a Long; isReferenceID
 		        // takes the place of the type 815 check.
 		        Long relatedfcid = Long.valueOf(member.getChild(pathCount-1).getText());
  		        if(member.isReferenceID())
  		        {
  		        	int a=1;
  		        	int i = a;
  		        }
  		        else
  		        {
  		        	valob = getWFResult(referencer).getValueObject(fetVarName);
  		        }
  		        		
 		        valob.addComponents(qryFormer.getcolRefMap(), relatedfcid, referencer);
  		        Object val = evalExpression(expression, executionContext);
  		        
  		        updateValueUsingExpr(val, referencer);
            }
            else{
				ValueInterface valob						=			DSFetchUtil.evalFetch(qryFormer,referencer);
            	updateValueUsingExpr(valob, referencer);
            }
			
		} catch (SQLException sex) {
			LOGGER.log(Level.SEVERE,"SQLException:",sex );
			ErrorConstants.fileError(104, "sqlErrorCause", "sqlException", getLineUsingExpr());
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"fetch task deluge not completed::::",ex);
			ExecutionException ex1 = ExecutionException.getInstance(111, "fetchExcepErr", "fetchExcepDet", new String[] {variableName}, getLineUsingExpr());
			if(ex instanceof ExecutionException) {
				ExecutionException eex						=			(ExecutionException) ex;
				if(eex.getLine() == -1) {
					eex.setLine(getLineUsingExpr());
				}
				eex.setRootExcep(ex1);
				fileError(eex,referencer);
			}
			else {
				fileError(ex1,referencer);
			}
		}
		super.executeUsingExpr(referencer);
	}

	public DelugeExpression getExpression() {
		return this.expression;
	}

	/**
	 * Returns the same stored right-hand expression as getExpression.
	 */
	@Override
	public DelugeExpression getRightExpression() {
		return expression;
	}
	
}
