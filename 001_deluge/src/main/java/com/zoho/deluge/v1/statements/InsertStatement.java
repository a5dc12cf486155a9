/*
 * Evaluates the field values of an insert statement, adds one record to a form and binds the new
 * record's id to the statement's variable. formComps maps each field id either to a single
 * expression or to a nested map of sub-field ids to expressions. execute evaluates parsed trees
 * through the referencer's evaluator, while executeUsingExpr evaluates DelugeExpression objects in
 * a fresh ExecutionContext. Every failure becomes error 109 and is filed, with duplicate-key
 * database errors mapped to a more specific detail. The superclass method runs afterwards in every
 * case.
 */
package com.zoho.deluge.v1.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.creator.cpa.exception.DataValidationException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.statements.StatementImpl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class InsertStatement extends StatementImpl {

	private Long formID = null;
	/**
	 * Field id to value source: a CommonTree or DelugeExpression, or a HashMap of sub-field ids to
	 * such values; any other value type is left out of the insert.
	 */
	private HashMap<Long, Object> formComps = null;
	private final static Logger LOGGER = Logger.getLogger(InsertStatement.class.getName());

	protected InsertStatement() {
	}

	public InsertStatement(CommonTree statementTree, Long formID, HashMap<Long, Object> formComps,
			String variableName) {
		super(statementTree, variableName);
		this.formID = formID;
		this.formComps = formComps;
	}

	public InsertStatement(Long formID, HashMap<Long, Object> formComps, String variableName, int lineNo) {
		super(null, lineNo, variableName);
		this.formID = formID;
		this.formComps = formComps;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		try {
			Iterator<Map.Entry<Long, Object>> formCompsItr = formComps.entrySet().iterator();
			// Evaluated values go into a new map, leaving formComps with its unevaluated
			// expressions for later runs.
			HashMap<Long, Object> usercomps = new HashMap<Long, Object>();
			while (formCompsItr.hasNext()) {
				Map.Entry<Long, Object> entry = formCompsItr.next();
				// A nested map is evaluated value by value into a new map with the same keys; a
				// nested value that is not a CommonTree throws ClassCastException and ends in the
				// general catch.
				if (entry.getValue() instanceof HashMap) {
					HashMap<Long, Object> newVal = new HashMap<Long, Object>();
					HashMap<Long, Object> hashval = (HashMap<Long, Object>) entry.getValue();
					for (Long key : hashval.keySet()) {
						newVal.put(key,
								referencer.getExprEvaluator().evaluateExpression((CommonTree) hashval.get(key)));
					}
					usercomps.put(entry.getKey(), newVal);
				} else if (entry.getValue() instanceof CommonTree) {
					usercomps.put(entry.getKey(),
							referencer.getExprEvaluator().evaluateExpression((CommonTree) entry.getValue()));
				}
			}
			
			// The datasource returns the new record's id, which is then bound to variableName in
			// the result from getWFResult.
			Long recordLinkId=referencer.getDatasource().insertRecords(formID, usercomps);
			referencer.getResultant().addRecordStatementInc();
			this.getWFResult(referencer).addVariable(variableName, recordLinkId,null,referencer.getSymbolTable().is24HrFormat());

		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "sqlException while insert using cpa", e);
			// check for duplicate entry...

			String message = e.getMessage();
			String duplicateKey = "duplicateEntry";
			// Only messages that start with Duplicate and end in a quote are reshaped; that prefix
			// guarantees at least ten characters, so dropping four below stays in range.
			if (message != null && message.startsWith("Duplicate") && message.endsWith("'")) {
				// Such messages get the fixed updateDuplicateEntry detail instead of a trimmed
				// message.
				if (message.contains("rel_")) {// to check unique case....
					duplicateKey = "updateDuplicateEntry";
				} else {
					// For "Duplicate entry 'a' for key 'Email_1234'", dropping four characters and
					// cutting at the last underscore gives "Duplicate entry 'a' for key 'Email'".
					// With no underscore left, "duplicateEntry" is kept.
					message = message.substring(0, message.length() - 4);
					if (message.lastIndexOf("_") >= 0) {
						message = message.substring(0, message.lastIndexOf("_"));
						duplicateKey = message + "'";
					}
				}
			}
			// The filed exception carries the duplicate detail, with the generic insert error
			// attached as its root.
			ExecutionException ex1 = ExecutionException.getInstance(109,
					"insertStatementErrorCause", "insertStatementErrorDet", statementTree.getLine());
			ExecutionException dupEx = ExecutionException.getInstance(109,
					"insertStatementErrorCause", duplicateKey, statementTree.getLine());
			dupEx.setRootExcep(ex1);

			fileError(dupEx, referencer);

		} catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, "QueryConstructionException while insert using cpa", e);
			fileError(ExecutionException.getInstance(109,
					"insertStatementErrorCause", "insertStatementErrorDet", statementTree.getLine()),
					referencer);
		} catch (DataValidationException dvex) {
			// The validation message itself becomes the error detail.
			ExecutionException ex = ExecutionException.getInstance(109,
					"insertStatementErrorCause", dvex.getMessage(), statementTree.getLine());
			fileError(ex, referencer);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "exception while insert using cpa", ex);
			ExecutionException ex1 = ExecutionException.getInstance(109,
					"insertStatementErrorCause", "insertStatementErrorDet", statementTree.getLine());
			// An ExecutionException raised during evaluation keeps its own detail; it gets the
			// statement line only when its line is -1, and it takes the generic error as its root.
			if (ex instanceof ExecutionException) {
				ExecutionException eex = (ExecutionException) ex;
				if (eex.getLine() == -1) {
					eex.setLine(statementTree.getLine());
				}
				eex.setRootExcep(ex1);
				fileError(eex, referencer);
			} else {
				fileError(ex1, referencer);
			}

		}
		// Logged after success and failure alike, since every catch falls through.
		LOGGER.log(Level.SEVERE, "::::deluge cpa insert task completed::::");
		// Called in every case because no catch rethrows.
		super.execute(referencer);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		try {
			// One ExecutionContext is shared by all field evaluations of this run.
			ExecutionContext executionContext=new ExecutionContext(referencer,new ExpressionLevelContext());
			Iterator<Map.Entry<Long, Object>> formCompsItr = formComps.entrySet().iterator();
			HashMap<Long, Object> usercomps = new HashMap<Long, Object>();
			while (formCompsItr.hasNext()) {
				Map.Entry<Long, Object> entry = formCompsItr.next();
				if (entry.getValue() instanceof HashMap) {
					HashMap<Long, Object> newVal = new HashMap<Long, Object>();
					HashMap<Long, Object> hashval = (HashMap<Long, Object>) entry.getValue();
					// Each nested value must be a DelugeExpression here; anything else throws
					// ClassCastException and is filed as the generic insert error.
					for (Long key : hashval.keySet()) {
						newVal.put(key,
								((DelugeExpression) hashval.get(key)).evaluate(executionContext));
					}
					usercomps.put(entry.getKey(), newVal);
				} else if (entry.getValue() instanceof DelugeExpression) {
					usercomps.put(entry.getKey(),
							((DelugeExpression) entry.getValue()).evaluate(executionContext));
				}
			}

			Long recordLinkId=referencer.getDatasource().insertRecords(formID, usercomps);
			referencer.getResultant().addRecordStatementInc();
			// Same binding as in execute, through the expression-mode variable setter.
			this.getWFResult(referencer).addVariableUsingExpr(variableName, recordLinkId,null,referencer.getSymbolTable().is24HrFormat());

		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "sqlException while insert using cpa", e);
			// check for duplicate entry...

			String message = e.getMessage();
			String duplicateKey = "duplicateEntry";
			if (message != null && message.startsWith("Duplicate") && message.endsWith("'")) {
				if (message.contains("rel_")) {// to check unique case....
					duplicateKey = "updateDuplicateEntry";
				} else {
					// Same trimming as in execute: a message ending in key 'Phone_1234' becomes
					// the detail ending in key 'Phone'.
					message = message.substring(0, message.length() - 4);
					if (message.lastIndexOf("_") >= 0) {
						message = message.substring(0, message.lastIndexOf("_"));
						duplicateKey = message + "'";
					}
				}
			}
			// Lines come from getLineUsingExpr because the expression-mode constructor passes no
			// statement tree.
			ExecutionException ex1 = ExecutionException.getInstance(109,
					"insertStatementErrorCause", "insertStatementErrorDet", getLineUsingExpr());
			ExecutionException dupEx = ExecutionException.getInstance(109,
					"insertStatementErrorCause", duplicateKey, getLineUsingExpr());
			dupEx.setRootExcep(ex1);

			fileError(dupEx, referencer);

		} catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, "QueryConstructionException while insert using cpa", e);
			fileError(ExecutionException.getInstance(109,
					"insertStatementErrorCause", "insertStatementErrorDet", getLineUsingExpr()),
					referencer);
		} catch (DataValidationException dvex) {
			ExecutionException ex = ExecutionException.getInstance(109,
					"insertStatementErrorCause", dvex.getMessage(), getLineUsingExpr());
			fileError(ex, referencer);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "exception while insert using cpa", ex);
			ExecutionException ex1 = ExecutionException.getInstance(109,
					"insertStatementErrorCause", "insertStatementErrorDet", getLineUsingExpr());
			if (ex instanceof ExecutionException) {
				ExecutionException eex = (ExecutionException) ex;
				if (eex.getLine() == -1) {
					eex.setLine(getLineUsingExpr());
				}
				eex.setRootExcep(ex1);
				fileError(eex, referencer);
			} else {
				fileError(ex1, referencer);
			}

		}
		LOGGER.log(Level.SEVERE, "::::deluge cpa insert task completed::::");
		super.executeUsingExpr(referencer);
	}

}
