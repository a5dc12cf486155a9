package com.zoho.deluge.execute;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.statements.DelugeStatement;

import java.sql.SQLException;

/**
 * A list of statements run together, with a manual terminate flag that can be set and cleared.
 */
public interface Transaction {

	public void addStatement(DelugeStatement statement);

	/**
	 * Process.
	 * @param referencer
	 *            the referencer
	 * @throws SQLException
	 *             the SQL exception
	 * @throws QueryConstructionException
	 *             the query construction exception
	 */
	public void process(ExecutionReferencer referencer) throws SQLException, QueryConstructionException;
	/**
	 * Links the transaction back to the layer that runs it. TransactionLayer calls this both on
	 * assignment and before processing.
	 */
	public void setLayer(TransactionLayer layer);
	/**
	 * This method is responsible to return the Transaction manual terminate status
	 * @return True when the transaction is marked as terminated else False
	 */
	public boolean isTerminateTransaction();
	/**
	 * Clears the manual terminate status
	 */
	public void rollBackManulaTerminate();

	/**
	 * Terminate transaction.
	 * @throws SQLException
	 *             the SQL exception
	 * @throws QueryConstructionException
	 *             the query construction exception
	 */
	public void terminateTransaction() throws SQLException, QueryConstructionException;
	
	
}
