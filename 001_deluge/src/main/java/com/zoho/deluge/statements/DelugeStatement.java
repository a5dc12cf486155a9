/*
 * Declares what each Deluge statement provides: two execution entry points, execute for tree-built
 * statements and executeUsingExpr for expression-built ones. It also covers line, transaction and
 * variable accessors and the cleanup of used variables.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Transaction;

import java.util.List;

public interface DelugeStatement
{
	public void setVariablesToBeRemoved(List<String> list);

	public void execute(ExecutionReferencer referencer);

	public void deleteUsedVariables(ExecutionReferencer referencer);
	
	public void executeUsingExpr(ExecutionReferencer referencer);

	public int getLine();

	public void setTransaction(Transaction statementTransaction);

	public Transaction getTransaction();

	public String getVariableName();
}
