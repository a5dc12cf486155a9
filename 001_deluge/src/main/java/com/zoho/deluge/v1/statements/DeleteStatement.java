/*
 * Deletes a form's records that match a criteria, in one of two modes. execute reads the form id
 * and criteria from the parsed statement tree and uses the referencer's expression evaluator.
 * executeUsingExpr instead uses the form id and FetchCriteria given to the expression-mode
 * constructor. Both build a CriteriaFormer against the form's NView, pass it to the datasource's
 * deleteRecords, adjust the resultant's record count, log slow deletes and file any failure as
 * error 117. Each calls its superclass method last, whether or not the delete failed.
 */
package com.zoho.deluge.v1.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.workengine.parser.symbolTable.NView;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class DeleteStatement extends StatementImpl implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(DeleteStatement.class.getName());
	/**
	 * Set only by the expression-mode constructor; execute ignores it and takes the form id from
	 * the tree.
	 */
	private Long formId;

	private FetchCriteria<?, ?> fetchCriteria;

	protected DeleteStatement() {
	}

	public DeleteStatement(CommonTree statementTree) {
		super(statementTree);
	}

	public DeleteStatement(int lineNo, FetchCriteria<?, ?> criteria, Long formId) {
		super(null, lineNo);
		this.formId = formId;
		this.fetchCriteria = criteria;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		try {
			long time = System.currentTimeMillis();
			// The node of token type 26 carries the form id as its first child, and its first
			// child of type 8 is the criteria subtree.
			CommonTree doTree = (CommonTree) statementTree.getFirstChildWithType(26);
			CommonTree critieraTree = (CommonTree) doTree.getFirstChildWithType(8);
			// Id text that is not numeric throws NumberFormatException, which the general catch
			// logs and files as error 117.
			Long formID = Long.valueOf(doTree.getChild(0).getText());
			NView nview = getNView(formID, referencer);
			CriteriaFormer<?, ?> criteriaformer = CriteriaFormer.getInstance(nview, critieraTree,
					CriteriaUtil.CriteriaContext.DELUGE, referencer.getExprEvaluator());
			referencer.getDatasource().deleteRecords(formID, criteriaformer);
			referencer.getResultant().reduceAddRecCount();
			time = System.currentTimeMillis() - time;
			// Only times strictly between 5000 and 10000 ms log the first message, and times above
			// 10000 log the second; exactly 10000 ms, or 5000 ms or less, logs nothing.
			if (time > 5000 && time < 10000) {
				LOGGER.log(Level.SEVERE,
						"Delete operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}",
						new Object[] { time, referencer.getExternal().getSystemProperties().getActionType() });
			} else if (time > 10000) {
				LOGGER.log(Level.SEVERE,
						"Delete operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}",
						new Object[] { time, referencer.getExternal().getSystemProperties().getActionType() });
			}
		} catch (SQLException | QueryConstructionException e) {
			// Database and query-building failures are filed without a log line, while the general
			// catch logs first; both report error 117 at the statement's line.
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause",
					"deleteStatementErrorDet", statementTree.getLine()), referencer);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "DRE Logs :: Error while deletion of record", ex);
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause",
					"deleteStatementErrorDet", statementTree.getLine()), referencer);
		}
		// Reached after success and after any filed error, since neither catch rethrows.
		super.execute(referencer);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		try {
			long time = System.currentTimeMillis();
			// Relies on formId and fetchCriteria from the expression-mode constructor, and builds
			// a fresh ExecutionContext to evaluate the criteria.
			NView nview = getNView(formId, referencer);
			CriteriaFormer<?, ?> criteriaformer = CriteriaFormer.getInstance(nview, fetchCriteria,
					CriteriaUtil.CriteriaContext.DELUGE,
					new ExecutionContext(referencer, new ExpressionLevelContext()));
			referencer.getDatasource().deleteRecords(formId, criteriaformer);
			referencer.getResultant().reduceAddRecCount();
			time = System.currentTimeMillis() - time;
			if (time > 5000 && time < 10000) {
				LOGGER.log(Level.SEVERE,
						"Delete operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}",
						new Object[] { time, referencer.getExternal().getSystemProperties().getActionType() });
			} else if (time > 10000) {
				LOGGER.log(Level.SEVERE,
						"Delete operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}",
						new Object[] { time, referencer.getExternal().getSystemProperties().getActionType() });
			}
		} catch (SQLException | QueryConstructionException e) {
			// The line comes from getLineUsingExpr because the expression-mode constructor passes
			// no statement tree.
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause",
					"deleteStatementErrorDet", getLineUsingExpr()), referencer);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "DRE Logs :: Error while deletion of record", ex);
			fileError(ExecutionException.getInstance(117, "deleteStatementErrorCause",
					"deleteStatementErrorDet", getLineUsingExpr()), referencer);
		}
		super.executeUsingExpr(referencer);
	}
}
