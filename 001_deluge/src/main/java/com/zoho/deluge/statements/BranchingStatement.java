/*
 * Executes a branching statement, of which only RETURN has behaviour here; other keywords do
 * nothing in either entry point. A return with a value evaluates it and casts it to the workflow's
 * declared return type unless that type is VOID. It then checks fetched lists against the workflow
 * statement limit and stores the value on the resultant. The resultant is then marked returned,
 * with or without a value, and the parent's step runs. execute reads the keyword and value from
 * the parse tree, while executeUsingExpr reads them from the name and expression given to the
 * constructor.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.ReturnObject;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.livedata.ExternalValueObject;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.util.DataTypesUtil;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class BranchingStatement extends StatementImpl implements Serializable {
	private static final Logger LOGGER = Logger.getLogger(BranchingStatement.class.getName());
	/**
	 * Used only by executeUsingExpr, where null means a bare return.
	 */
	private DelugeExpression returnExpression = null;
	private String statementName = null;
	    protected BranchingStatement() {
	        super();
	    }

	    public BranchingStatement(CommonTree statementTree) {
	        super(statementTree);
	    }
	    
	    public BranchingStatement(String statementName, DelugeExpression returnExpression, int lineNo) {
	    	super(null, lineNo);
	    	// Upper-cased so the RETURN comparison matches any letter case of the given keyword.
	    	this.statementName = statementName.toUpperCase();
	    	this.returnExpression = returnExpression;
	    }
	    
	    public BranchingStatement(int lineNo) {
	    	super(null, lineNo);
	    }
	    
	    @Override
	    public void execute(ExecutionReferencer referencer) {
	        // The tree text is upper-cased so any spelling of return matches.
	        String branchState = statementTree.getText().toUpperCase();
	        // This flag only decides whether an oversized list result also files an error.
	        boolean pkFetchRestrictionEnabled = referencer.getExternal().isPKRestrictionEnabled();
	        boolean fetchStatement = false;
	        if (branchState.equals("return".toUpperCase()))
	        {
	            try
	            {
	                // A return with no child has no value: nothing is stored, but the statement is
	                // still marked returned.
	                if(statementTree.getChildCount() > 0)
	                {
	                    Object val = evalExpression((CommonTree) statementTree.getChild(0), referencer);
	                    // Only local or external value objects set fetchStatement, which limits
	                    // the size check below to them.
	                    if (val instanceof LocalValueObject || val instanceof ExternalValueObject) {
	                        fetchStatement = true;
	                    }
	                    // The declared type is compared case-insensitively, and a VOID workflow
	                    // stores the value uncast.
	                    if (!getWFResult(referencer).getReturnType().equalsIgnoreCase("VOID"))
	                    {
	                        DataTypes.DelugeType returnType = DataTypes.DelugeType.fromStringType(getWFResult(referencer).getReturnType());
	                        try
	                        {
	                            val = DataTypesUtil.typeCast(val, returnType, referencer);
	                        }
	                        catch (Exception ce){
	                        	LOGGER.log(Level.SEVERE,":::Exception in branching statement:::",ce);
	                            // The failing value is turned into a string for the message, next
	                            // to the declared return type name.
	                            fileError(ExecutionException.getInstance(100, "dataTypError", "convertionError", new String[]{(String) referencer.getExprEvaluator().typeCast(val, DataTypes.DelugeType.STRING), getWFResult(referencer).getReturnType()},getLine()),referencer);
	                        }
	                    }
	                    // All three conditions must hold. With a limit of 1000, a list of 1001
	                    // elements from a value object is logged, and an error is filed only when
	                    // the PK restriction is enabled.
	                    if (fetchStatement && val instanceof List && ((List)val).size() > referencer.getSystemProperties().getMaxWorkflowStatementLimit()) {
	                        LOGGER.log(Level.SEVERE, "::: FETCH STATEMENT :: RETURN :: COUNT {0} :: LIMIT {1}", new Object[]{((List)val).size(), referencer.getSystemProperties().getMaxWorkflowStatementLimit()});
	                        if (pkFetchRestrictionEnabled) {
	                            ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{"aggregate/getall"}, statementTree.getLine());
	                        }
	                    }
	                    if(referencer.getClientInterface().isDebugDetail())
	                    {
	                        // In debug mode the result also records the expression's line and the
	                        // current time in milliseconds.
	                        referencer.getResultant().setResult(ReturnObject.getInstance(statementTree.getChild(0).getLine(),System.currentTimeMillis(),val));
	                    }
	                    else
	                    {
	                        referencer.getResultant().setResult(ReturnObject.getInstance(val));
	                    }
	
	                }
	                // Marked returned whether or not a value was stored.
	                referencer.getResultant().setReturned();
	            }
	            catch (ExecutionException eex)
	            {
	                // Execution errors go to fileError rather than being rethrown directly.
	                fileError(eex,referencer);
	            }
	            catch (Exception ex)
	            {
	                LOGGER.log(Level.SEVERE,"RETURN STATEMENT EXCEPTION",ex);
	                ex.printStackTrace();
	                // Unchecked exceptions propagate after logging, while checked ones end at the
	                // log.
	                if (ex instanceof RuntimeException) {
	                    throw (RuntimeException) ex;
	                }
	            }
	            // Reached only when no error was caught above.
	            super.execute(referencer);
	        }
	    }
	    
	    @Override
	    public void executeUsingExpr(ExecutionReferencer referencer) {
	        boolean pkFetchRestrictionEnabled = referencer.getExternal().isPKRestrictionEnabled();
	        boolean fetchStatement = false;
	        if (statementName.equals("return".toUpperCase()))
	        {
	            try
	            {
	                if(returnExpression != null)
	                {
	                    // A fresh expression context is built just for this evaluation.
	                    Object val = returnExpression.evaluate(new ExecutionContext(referencer, new ExpressionLevelContext()));
	                    if (val instanceof LocalValueObject || val instanceof ExternalValueObject) {
	                        fetchStatement = true;
	                    }
	                    if (!getWFResult(referencer).getReturnType().equalsIgnoreCase("VOID"))
	                    {
	                        DataTypes.DelugeType returnType = DataTypes.DelugeType.fromStringType(getWFResult(referencer).getReturnType());
	                        try
	                        {
	                            val = DataTypesUtil.typeCast(val, returnType, referencer);
	                        }
	                        catch (Exception ce){
	                        	LOGGER.log(Level.SEVERE,":::Exception in branching statement:::",ce);
	                            fileError(ExecutionException.getInstance(100, "dataTypError", "convertionError", new String[]{(String) referencer.getExprEvaluator().typeCast(val, DataTypes.DelugeType.STRING), getWFResult(referencer).getReturnType()},getLineUsingExpr()),referencer);
	                        }
	                    }
	                    if (fetchStatement && val instanceof List && ((List)val).size() > referencer.getSystemProperties().getMaxWorkflowStatementLimit()) {
	                        LOGGER.log(Level.SEVERE, "::: FETCH STATEMENT :: RETURN :: COUNT {0} :: LIMIT {1}", new Object[]{((List)val).size(), referencer.getSystemProperties().getMaxWorkflowStatementLimit()});
	                        if (pkFetchRestrictionEnabled) {
	                            // Here the error line comes from the return expression, since
	                            // there is no tree.
	                            ErrorConstants.fileError(111, "fetchExcepErr", "ErrorWhileFetchingMaxPK", new String[]{"aggregate/getall"}, returnExpression.getLine());
	                        }
	                    }
	                    if(referencer.getClientInterface().isDebugDetail())
	                    {
	                        referencer.getResultant().setResult(ReturnObject.getInstance(returnExpression.getLine(),System.currentTimeMillis(),val));
	                    }
	                    else
	                    {
	                        referencer.getResultant().setResult(ReturnObject.getInstance(val));
	                    }
	                }
	                referencer.getResultant().setReturned();
	            }
	            catch (ExecutionException eex)
	            {
	                fileError(eex,referencer);
	            }
	            catch (Exception ex)
	            {
	                LOGGER.log(Level.SEVERE,"RETURN STATEMENT EXCEPTION",ex);
	                if (ex instanceof RuntimeException) {
	                    throw (RuntimeException) ex;
	                }
	            }
	            // Runs after the return handling, as in execute.
	            super.executeUsingExpr(referencer);
	        }
	    }
}
