/*
 * Runs one record-insert statement: it resolves the view for formID, checks the data-access
 * restriction, optionally builds an InsertQuery for the view's table, inserts formComps and
 * groupFormComps through the query interface, and stores the new record's id in variableName. Two
 * entry points do the same work: execute takes line numbers from the parse tree, while
 * executeUsingExpr takes them from getLineUsingExpr and never reads the tree. Each failure is
 * logged and filed as an error instead of being thrown, so the parent's execute step runs after
 * both success and failure.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class InsertStatement extends StatementImpl
{
	/**
	 * Form whose view getNView resolves at run time; the insert goes into that view's table.
	 */
	private Long formID = null;
	/**
	 * Values to insert, keyed by Long, passed unchanged to insertRecords.
	 */
	private HashMap<Long, Object> formComps = null;
	private HashMap<Long, Long> groupFormComps = null;
	private static final Logger LOGGER = Logger.getLogger(InsertStatement.class.getName());

	/**
	 * No-argument constructor leaves every field null.
	 */
	protected InsertStatement()
	{
	}
		
	/**
	 * Built from a parse tree; execute reads line numbers from statementTree, so this constructor
	 * suits that path.
	 */
	public InsertStatement(CommonTree statementTree, Long formID, HashMap<Long,Object> formComps, String variableName, HashMap<Long, Long> groupFormComps)
	{
		super(statementTree, variableName);
		this.formID = formID;
		this.formComps = formComps;
		this.groupFormComps = groupFormComps;
	}

	/**
	 * No parse tree is kept, only lineNo, so only executeUsingExpr, which takes its line from
	 * getLineUsingExpr, avoids reading statementTree.
	 */
	public InsertStatement(Long formID, HashMap<Long, Object> formComps, String variableName, HashMap<Long, Long> groupFormComps, int lineNo)
	{
		super(null, lineNo, variableName);
		this.formID = formID;
		this.formComps = formComps;
		this.groupFormComps = groupFormComps;
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{
		try {
			NView refNView = getNView(formID, referencer);

			// The restriction check comes before any query is built or record is written, so a
			// rejection leaves nothing inserted.
			referencer.getExecutionRestrictions().validateDataAccessRestriction("INSERTSTATEMENT", statementTree.getLine());

			InsertQuery insertQuery = null;
            // A query former is optional; without one insertQuery stays null and insertRecords
            // receives null.
            if(this.hasQueryFormer())
            {
            	insertQuery = qryFormer.createInsertQuery(refNView.getTableName());
            }
            // Wall-clock timing of the insert only; e.g. 7200 ms takes the first branch, 12000 ms
            // the second, and 3000 ms logs nothing.
            Long time = System.currentTimeMillis();
			// insertRecords returns a map, and its "id" entry is unboxed to a long and becomes the
			// statement's result.
			long recordLinkId = referencer.getQueryInterface().insertRecords(refNView, formComps, insertQuery, groupFormComps, true, statementTree.getLine(),referencer).get("id");
			time = System.currentTimeMillis()-time;
			if(time > 5000 && time < 10000){
				LOGGER.log(Level.SEVERE,"Insert operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[] { time,referencer.getExternal().getSystemProperties().getActionType()});
			}
			else if(time > 10000){
				LOGGER.log(Level.SEVERE,"Insert operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[] {time,referencer.getExternal().getSystemProperties().getActionType()});
			}
			// The new id is bound to variableName, with the symbol table's 24-hour flag passed
			// along.
			this.getWFResult(referencer).addVariable(variableName, recordLinkId, null, referencer.getSymbolTable().is24HrFormat());
		} 
		catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, "---INSERT---queries---Exception22--", e);
			fileError(ExecutionException.getInstance(109, "insertStatementErrorCause", "insertStatementErrorDet", statementTree.getLine(), e), referencer);
		} 
		catch (ExecutionException e) {
			// A SQL-caused failure is filed as it is before the general handling below.
			if(e.getCause() instanceof SQLException)
			{
				fileError(e,referencer);
			}
			// Line -1 marks an exception without a position, so the statement's own line is filled
			// in.
			if(e.getLine()==-1)
			{
				e.setLine(statementTree.getLine());
			}
			ExecutionException ex1 = ExecutionException.getInstance(109, "insertStatementErrorCause", "insertStatementErrorDet", statementTree.getLine(), e);
			e.setRootExcep(ex1);
			fileError(e, referencer);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "---INSERT--Exception11--", e);
			ExecutionException ex1 = ExecutionException.getInstance(109, "insertStatementErrorCause", "insertStatementErrorDet", statementTree.getLine(), e);
			fileError(ex1, referencer);
		}
		LOGGER.log(Level.SEVERE,"::::insert task deluge completed::::");
		// Runs after both success and a filed error, because every exception above is caught.
		super.execute(referencer);
	}

	/**
	 * Same steps as execute, but lines come from getLineUsingExpr and the id is stored through
	 * addVariableUsingExpr.
	 */
	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		try {
			NView refNView = getNView(formID,referencer);

			referencer.getExecutionRestrictions().validateDataAccessRestriction("INSERTSTATEMENT",getLineUsingExpr());

			InsertQuery insertQuery = null;
			if (this.hasQueryFormer()) {
				insertQuery = qryFormer.createInsertQuery(refNView.getTableName());
			}
			long time = System.currentTimeMillis();
			long recordLinkId = referencer.getQueryInterface().insertRecords(refNView, formComps, insertQuery, groupFormComps, true, getLineUsingExpr(), referencer).get("id");
			time = System.currentTimeMillis() - time;
			if (time > 5000 && time < 10000) {
				LOGGER.log(Level.SEVERE, "Insert operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
			} else if (time > 10000) {
				LOGGER.log(Level.SEVERE, "Insert operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
			}
			this.getWFResult(referencer).addVariableUsingExpr(variableName, recordLinkId, null, referencer.getSymbolTable().is24HrFormat());
		}
		catch (QueryConstructionException e) {
			LOGGER.log(Level.SEVERE, "---INSERT---queries---Exception22--", e);
			fileError(ExecutionException.getInstance(109, "insertStatementErrorCause", "insertStatementErrorDet", getLineUsingExpr(),
					e), referencer);
		}
		catch (ExecutionException e) {
			if (e.getCause() instanceof SQLException) {
				fileError(e, referencer);
			}
			if (e.getLine() == -1) {
				e.setLine(getLineUsingExpr());
			}
			ExecutionException ex1 = ExecutionException.getInstance(109, "insertStatementErrorCause", "insertStatementErrorDet", getLineUsingExpr(),
					e);
			e.setRootExcep(ex1);
			fileError(e, referencer);
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "---INSERT--Exception11--", e);
			ExecutionException ex1 = ExecutionException.getInstance(109, "insertStatementErrorCause", "insertStatementErrorDet", getLineUsingExpr(), e);
			fileError(ex1, referencer);
		}
		LOGGER.log(Level.SEVERE, "::::insert task deluge completed::::");
		super.executeUsingExpr(referencer);
	}
}
