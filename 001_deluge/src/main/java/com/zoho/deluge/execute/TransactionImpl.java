/*
 * Runs an ordered list of Deluge statements as one transaction. addStatement registers statements,
 * and process then walks them against an ExecutionReferencer. A terminate flag, set by
 * terminateTransaction and cleared by rollBackManulaTerminate, records that the transaction was
 * stopped by hand. A break or continue raised by any statement marks this transaction terminated
 * in the referencer before the exception propagates.
 */
package com.zoho.deluge.execute;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;
import com.zoho.deluge.statements.DelugeStatement;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class TransactionImpl implements Transaction,Serializable{
	List<DelugeStatement> statementList = new ArrayList<DelugeStatement>();
	static Logger logger = Logger.getLogger(TransactionImpl.class.getName());
	boolean terminateTransaction = false;
	TransactionLayer layer = null;

	public void setLayer(TransactionLayer layer) {
		this.layer = layer;
	}

	public TransactionImpl() {
	}

	public void addStatement(DelugeStatement statement) {
		statement.setTransaction(this);
		// Each statement is inserted at index 0, so the last one added runs first and callers must
		// add statements in reverse order of execution.
		statementList.add(0,statement);
	}

	public void process(ExecutionReferencer referencer) throws SQLException,
			QueryConstructionException {
		try{
			Iterator<DelugeStatement> statementIterator = statementList.iterator();
			// The walk stops when the statements run out, when the referencer reports this
			// transaction terminated, or when the Resultant records that a return already ran.
			while(statementIterator.hasNext() && (!referencer.isTerminateTransaction(this)) && (!referencer.getResultant().isReturned())){
				DelugeStatement statement = statementIterator.next();
				if (referencer.getExternal() != null && referencer.getExternal().isExpressionBasedFlow()) {
					statement.executeUsingExpr(referencer);
				}
				else{
					statement.execute(referencer);
				}

				statement.deleteUsedVariables(referencer);
			}
		}catch (BreakException | ContinueException exp){
			referencer.setTerminateTransaction(this, true);
			throw exp;
		}

	}

	public boolean isTerminateTransaction(){
		return terminateTransaction;
	}

	public void rollBackManulaTerminate(){
		terminateTransaction = false;
	}

	public void terminateTransaction() throws SQLException,
			QueryConstructionException {
		terminateTransaction = true;
	}

	public String toString()
    {
        return "Transaction Root Statement" + (!statementList.isEmpty()? statementList.get(0) : null);
    }
}
