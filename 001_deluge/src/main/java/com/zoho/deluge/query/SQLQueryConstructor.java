/*
 * Turns query objects into SQL strings through a MySQL template and runs them over JDBC. The main
 * read path runs a query, then builds or merges EntitySets keyed by table name. For every
 * sub-query of a read query, it points the sub-query's criteria at the main entity set's primary
 * keys and recurses on the same connection. Related rows therefore end up in the same map. Another
 * overload returns only the first column of every row as a list. The public overloads open a
 * connection and close it in finally blocks.
 */
package com.zoho.deluge.query;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.util.TransactionUtil;
import com.zoho.deluge.util.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLQueryConstructor implements QueryConstructor{
     
    /**
     * Built once in the constructor and shared by every query string this instance produces.
     */
    private MYSQLQueryTemplate template = null;
    
    public SQLQueryConstructor(){
        
        template = new MYSQLQueryTemplate();
    }
    
    @Override
    public String getQueryString(Query qry)throws QueryConstructionException {
        // Kinds are tested in the order update, read, delete, insert, and the first match wins; if
        // none matches, null is returned.
        if(qry.isUpdate())
        {                              
            return template.getUpdateQuery((UpdateQuery)qry);
        }
        if(qry.isRead()){
        
            return template.getReadQuery((SelectQuery)qry);
        }
        if(qry.isDelete()){
            return template.getDeleteQuery((DeleteQuery)qry);
        }
        if(qry.isInsert()){
            return template.getInsertQuery((InsertQuery)qry);
        }
        
        
        return null;
    }
    
    public java.util.HashMap<String,EntitySet> executeQuery(Query qry,ExecutionReferencer referencer, java.sql.Connection connection,RelationalAPI relAPI) throws java.sql.SQLException, QueryConstructionException, MetaDataException{
         // Passing a null map makes the result a fresh map built from the rows, not a merge into
         // an existing one.
         return executeQuery(qry, referencer, connection, relAPI, null, null, null);
    }
    
    public java.util.HashMap<String,EntitySet>  executeQuery(Query qry,ExecutionReferencer referencer, java.sql.Connection connection,RelationalAPI relAPI, java.util.HashMap<String,EntitySet> entitySet,EntitySet parentEntities, RelatedQuery currentRelQry) throws java.sql.SQLException, QueryConstructionException, MetaDataException{
        
        String queryString =  getQueryString(qry);
        // The helper returns null when execution throws, so a statement is only taken from a real
        // result.
        ResultSetAdapter rs = executeQuery(queryString, connection, relAPI.getDBAdapter());
        // The statement comes from the result set so that the finally block can close it whether
        // building the entity set succeeds or throws.
        Statement stmt = rs != null ? rs.getResultSet().getStatement() : null;
        try
        {
        // A top-level call builds the map, and recursive calls for sub-queries merge into the map
        // they are handed.
        if(entitySet == null)
        {
            entitySet = TransactionUtil.getEntitySet(rs,qry,null,referencer);
        }
        else
        {
            TransactionUtil.mergeRelatedEntitySet(rs,(SelectQuery) qry, parentEntities,referencer, entitySet, currentRelQry);
        }
        }
        finally
        {
            if(stmt != null)
            {
                stmt.close();
            }
        }
        
        if(qry.isRead())
        {
            SelectQuery selQry = (SelectQuery)qry;
            List<RelatedQuery> relQuery = selQry.getSubQueries();
            
            // If the map has no entry for the main table, no sub-query runs.
            EntitySet mainEntitySet = entitySet.get(qry.getTable().getTableName());
            
            if(relQuery!=null && mainEntitySet!=null)
            {
                for(int qryInd = 0; qryInd < relQuery.size(); qryInd++)
                {
                    RelatedQuery eachRelQry = relQuery.get(qryInd);
                    SelectQuery eachSubQry = eachRelQry.getQuery();
                    
                    com.adventnet.ds.query.Criteria cri = eachSubQry.getCriteria();
                    
                    // Keeps the sub-query's column and comparator but swaps in the main set's
                    // primary keys as values. For example, parents with keys 5 and 9 give a
                    // criterion on that column over [5, 9]. This changes the sub-query object
                    // itself.
                    eachSubQry.setCriteria(new com.adventnet.ds.query.Criteria(cri.getColumn(),mainEntitySet.getPKs().toArray(),cri.getComparator()));
                    // Recurses with the same connection and map, passing the main set as parents
                    // so that matched rows are merged under them.
                    executeQuery(eachSubQry, referencer, connection, relAPI, entitySet, mainEntitySet, eachRelQry);
                }
            }
            
        }
        return entitySet;
    }
    @Override
    public java.util.HashMap<String,EntitySet> executeQuery(Query qry,ExecutionReferencer referencer) throws SQLException,QueryConstructionException
    {
         // A SQLException or QueryConstructionException is rethrown as is, and any other
         // exception, such as a MetaDataException, is wrapped in a SQLException. A failure to
         // close the connection is only printed.
         java.util.HashMap<String,EntitySet> entitySet = null;
         java.sql.Connection connection = null;
         try
         {
             RelationalAPI relAPI = Util.getRelAPI();
             connection = Util.getConnection(relAPI);
             entitySet = executeQuery(qry, referencer, connection, relAPI);
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
             if(ex instanceof SQLException)
             {
                 throw (SQLException)ex;
             }
             if(ex instanceof QueryConstructionException)
             {
                 throw (QueryConstructionException)ex;
             }
             throw new SQLException(ex);
         }
         finally
            {
                try
                {
                    if(connection!=null)
                    {
                        connection.close();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        return entitySet;
    }
    /**
     * Any failure, including creating the statement, is printed and turned into a null return. The
     * statement stays open and is reached later through the returned result set.
     */
    private static ResultSetAdapter executeQuery(String queryString, Connection connection,DBAdapter dbAdaptor)  {
        try
        {
            Statement stmt = connection.createStatement();
            return dbAdaptor.executeQuery(stmt,queryString);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    @Override
    public Object executeQuery(Query qry) throws SQLException,QueryConstructionException {
        
        // Collects the first column of every row, so rows (1) and (2) give [1, 2]. Any exception
        // is printed, and null is returned in place of a list.
        Object returnVal = null;
        Connection connection = null;
        ResultSet rs = null;
        Statement stmt = null;
        try
        {
            RelationalAPI relAPI  = Util.getRelAPI();
            connection = Util.getConnection(relAPI);
            
            String queryString =  getQueryString(qry);
            
            ResultSetAdapter rsa = executeQuery(queryString, connection, relAPI.getDBAdapter());
            // If the helper returned null, this dereference throws and the catch leaves returnVal
            // null.
            rs = rsa.getResultSet();
            stmt = rs.getStatement();
            List<Object> retList = new ArrayList<Object>();
            while(rs.next())
            {
                retList.add(rs.getObject(1));
            }
            returnVal = retList;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // All three closes share one try, so if an earlier close throws, the later ones are
            // skipped.
            try
            {
                if(stmt!=null)
                {
                    stmt.close();
                }
                if(connection!=null)
                {
                    connection.close();
                }
                if(rs!=null)
                {
                    rs.close();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return returnVal;
    }

	@Override
	public HashMap<String, EntitySet> fetchAndFillEnities(Query query, List<Long> ids, EntitySet e) {
		// Returns null without reading the ids or the entity set.
		return null;
	}
}
