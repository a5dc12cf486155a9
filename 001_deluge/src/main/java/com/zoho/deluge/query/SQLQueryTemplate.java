/*
 * Turns insert, delete, update and select query objects into SQL strings, and picks the
 * implementation that matches the database type reported by ClientServiceFactory.
 */
package com.zoho.deluge.query;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.workengine.service.ClientServiceFactory;

public interface SQLQueryTemplate
{
	public String getInsertQuery(InsertQuery insertQuery) throws QueryConstructionException;

	public String getDeleteQuery(DeleteQuery deleteQuery) throws QueryConstructionException;

	public String getUpdateQuery(UpdateQuery updateQuery) throws QueryConstructionException;

	public String getReadQuery(SelectQuery selectQuery) throws QueryConstructionException;

	public static SQLQueryTemplate getInstance()
	{
		// The match is exact and case-sensitive, and a null type throws NullPointerException.
		switch (ClientServiceFactory.getInstance().getDBType())
		{
		case "mysql":
		return ClientServiceFactory.getInstance().getMySqlQueryTemplate();
		case "postgres":
		return PGSQLQueryTemplate.getInstance();
		// Any other type name falls back to the MySQL template.
		default:
		return MYSQLQueryTemplate.getInstance();
		}
	}
}
