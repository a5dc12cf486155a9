/*
 * Runs a Deluge delete statement by resolving the form's NView, checking the DELETESTATEMENT
 * data-access restriction, then asking the query interface to delete matching records and logging
 * slow runs. execute reads the form id and criteria from the parse tree given to the tree
 * constructor. executeUsingExpr instead uses the formId and FetchCriteria given to the line-number
 * constructor. Failures become ExecutionExceptions with code 117 and are filed on the referencer,
 * after which the superclass step runs.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class DeleteStatement extends StatementImpl
{
	private static final Logger LOGGER = Logger.getLogger(DeleteStatement.class.getName());
	/**
	 * Set only by the line-number constructor and read only by executeUsingExpr; the tree path
	 * takes its id from the tree instead.
	 */
	private Long formId;
	private FetchCriteria<?,?> fetchCriteria;

	protected DeleteStatement()
	{
		super();
	}

	public DeleteStatement(CommonTree statementTree)
	{
		super(statementTree);
	}

	public DeleteStatement(int lineNo, FetchCriteria<?,?> criteria, Long formId)
	{
		super(null, lineNo);
		this.formId = formId;
		fetchCriteria = criteria;
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{
		try
		{
			CommonTree doTree    = (CommonTree)statementTree.getFirstChildWithType(26);
			// The form id is the text of the first child; non-numeric text throws
			// NumberFormatException, which the generic catch below files as error 117.
			Long formID          = Long.valueOf(doTree.getChild(0).getText());
			CommonTree critieraTree = (CommonTree)doTree.getFirstChildWithType(8);
			NView nview = getNView(formID, referencer);
			// The restriction check comes before the delete, so if it throws an ExecutionException
			// nothing is deleted and that exception is filed unchanged.
			referencer.getExecutionRestrictions().validateDataAccessRestriction("DELETESTATEMENT", statementTree.getLine());
			long time = System.currentTimeMillis();
			referencer.getQueryInterface().deleteRecords(nview, critieraTree, null, referencer, critieraTree.getLine());
			time = System.currentTimeMillis() - time;
			// Example: a 7000 ms delete logs the first message, a 12000 ms delete the second, and
			// a 3000 ms delete logs nothing.
			if(time>5000L && time<10000L) {
				LOGGER.log(Level.SEVERE, "Delete operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
			}
			else if(time>10000L)
			{
				LOGGER.log(Level.SEVERE, "Delete operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
			}
		}
		catch (SQLException | QueryConstructionException e)
		{
			LOGGER.log(Level.SEVERE, "---DELETE---queries---SQLException--", e);
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause", "deleteStatementErrorDet", statementTree.getLine(), e), referencer);
		}
		catch(ExecutionException e)
		{
			fileError(e, referencer);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "---DELETE---queries---Exception--",ex);
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause", "deleteStatementErrorDet", statementTree.getLine(), ex), referencer);
		}
		// Reached after the try/catch even when an error was filed above.
		super.execute(referencer);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		try
		{
			NView nview = getNView(formId, referencer);
			referencer.getExecutionRestrictions().validateDataAccessRestriction("DELETESTATEMENT", getLineUsingExpr());
			long time = System.currentTimeMillis();
			referencer.getQueryInterface().deleteRecords(nview, null, fetchCriteria, referencer, getLineUsingExpr());
			time = System.currentTimeMillis() - time;
			if(time>5000L && time<10000L) {
				LOGGER.log(Level.SEVERE, "Delete operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
			}
			else if(time>10000L)
			{
				LOGGER.log(Level.SEVERE, "Delete operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}", new Object[]{time, referencer.getExternal().getSystemProperties().getActionType()});
			}
		}
		catch(ExecutionException e)
		{
			fileError(e, referencer);
		}
		catch (Exception ex)
		{
			// With no separate SQL catch here, SQL and query-construction failures land in this
			// block and get the same error 117.
			LOGGER.log(Level.SEVERE, "---DELETE---queries---Exception--",ex);
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause", "deleteStatementErrorDet", getLineUsingExpr(), ex), referencer);
		}
		super.executeUsingExpr(referencer);
	}
}
