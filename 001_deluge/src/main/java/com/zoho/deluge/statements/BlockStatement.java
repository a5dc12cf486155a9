/*
 * Base for statements that hand their work to a TransactionLayer. processTransaction turns the
 * layer's failures into errors filed on the resultant and lets continue and break signals pass
 * through. Filed errors carry the tree's line when a tree exists and getLineUsingExpr otherwise.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.TransactionLayer;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class BlockStatement extends StatementImpl implements Serializable {
	   private static final Logger LOGGER = Logger.getLogger(BlockStatement.class.getName());
	/**
	 * Must be set through setTransactionLayer before processTransaction runs.
	 */
	protected TransactionLayer transactionLayer = null;
    protected BlockStatement() {
        super();
    }

    protected BlockStatement(CommonTree statementTree) {
        this(statementTree, null);
    }
    
    protected BlockStatement(CommonTree statementTree, String variableName) {
        super(statementTree, variableName);
    }
    
    protected BlockStatement(int lineNo) {
        super(null, lineNo);
    }
    
    protected BlockStatement(String variableName , int lineNo) {
        super(null, lineNo,variableName);
    }

    public void setTransactionLayer(TransactionLayer transactionLayer) {
        this.transactionLayer = transactionLayer;
    }

    protected void processTransaction(ExecutionReferencer referencer) {
        try {
            transactionLayer.processTransaction(referencer);
        } catch (SQLException sqe)
        {
        	LOGGER.log(Level.SEVERE,":::SQLException in block statement:::",sqe);
            // SQL failures and query construction failures are filed as the same SQL error.
            referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlErrorDet",statementTree != null ? getLine() : getLineUsingExpr()));
        }
        catch (QueryConstructionException qex){
            LOGGER.log(Level.SEVERE,":::QueryConstructionException in block statement:::",qex);
            referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlErrorDet",statementTree != null ? getLine() : getLineUsingExpr()));
        }catch (ExecutionException eex)
        {
        	LOGGER.log(Level.INFO,":::ExecutionException in block statement:::",eex);
            // An ExecutionException from the layer is filed as it is, keeping its own code and
            // line.
            referencer.getResultant().fileError(eex);
        }
        catch (ContinueException | BreakException e)
        {
        	// Continue and break signals are rethrown before the generic catch can absorb them, so
        	// an enclosing loop still receives them.
        	throw e;
        }catch (Exception ex){
        	LOGGER.log(Level.SEVERE,":::Exception in block statement:::",ex);
        	// Any other failure becomes an invalid-statement error.
        	referencer.getResultant().fileError(ExecutionException.getInstance(105, "invalidStatementCause", "invalidStatementDet", statementTree != null ? getLine() : getLineUsingExpr()));
        }
    }
}
