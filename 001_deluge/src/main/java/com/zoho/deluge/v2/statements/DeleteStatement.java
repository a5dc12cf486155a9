/*
 * Deletes the records of one form that match a criteria taken from the statement's parse tree,
 * then lowers the resultant's record count by one call. It reads the form id and criteria subtree
 * from the tree, builds the criteria against that form's view with the expression evaluator, and
 * hands both to the datasource. Slow deletes are logged with the action type. Failures are filed
 * as error 117 instead of thrown, and the statement is then marked as fired before the superclass
 * execute runs.
 */
package com.zoho.deluge.v2.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.statements.StatementImpl;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class DeleteStatement extends StatementImpl {
	private static final Logger LOGGER = Logger.getLogger(DeleteStatement.class.getName());
	
	public DeleteStatement(CommonTree statementTree) {
		super(statementTree);
	}

	@Override
	public void execute() {
		try {
			Long time = System.currentTimeMillis();
			
			// Child of type 25 holds the form id as its first child's text and the criteria as its
			// first child of type 8; a missing child or non-numeric id throws and ends in the
			// generic catch.
			CommonTree doTree = (CommonTree)statementTree.getFirstChildWithType(25);
			
			CommonTree critieraTree = (CommonTree)doTree.getFirstChildWithType(8);
			Long formID = Long.valueOf(doTree.getChild(0).getText());
			NView nview = getNView(formID);
			CriteriaFormer criteriaformer = CriteriaFormer.getInstance(nview, critieraTree, CriteriaUtil.CriteriaContext.DELUGE, getExprEvaluator());
			getReference().getDatasource().deleteRecords(formID, criteriaformer);

			getResultant().reduceAddRecCount();
			
			time = System.currentTimeMillis() - time;
			// Exactly 5000 ms or exactly 10000 ms matches neither branch, so nothing is logged for
			// those values.
			if(time > 5000 && time < 10000) //No I18N
			{
				LOGGER.log(Level.SEVERE,"Delete operation took place within 5 to 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}",new Object[]{time,getReference().getExternal().getSystemProperties().getActionType()});	//No I18N
			}
			else if(time > 10000)
			{
				LOGGER.log(Level.SEVERE,"Delete operation took place in more than 10 seconds:::::total time in milliseconds:{0}:::::type:::::{1}",new Object[]{time,getReference().getExternal().getSystemProperties().getActionType()});	//No I18N
			}
		}
		catch (SQLException | QueryConstructionException e) {
			fileError(ExecutionException.getInstance(117,"deleteStatementErrorCause","deleteStatementErrorDet",statementTree.getLine()));
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE,"DRE Logs :: Error while deletion of record",ex);
			fileError(ExecutionException.getInstance(117,"deleteStatementErrorCause","deleteStatementErrorDet",statementTree.getLine()));
		}
		
		// Runs after every outcome, so a failed delete is still marked as fired.
		updateQueryAsFired();
		super.execute();
	}

}
