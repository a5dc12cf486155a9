/*
 * Runs a protected block. If that block raises an ExecutionException, the code clears the failure
 * flag, binds the error to the catch variable and runs the catch block, and it files errors from
 * the catch block instead of letting them escape. Break and continue signals from either block are
 * rethrown after the base-class step has run. The catch block is supplied through
 * setCatchTrasactionLayer, and without one an error in the protected block is only cleared. Both
 * execute methods follow the same steps.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.ExceptionDotType;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.TransactionLayer;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.CommonTree;

public class RecoverStatement extends BlockStatement
{
	/**
	 * Name of the variable that receives the caught error, read from the syntax tree by
	 * updateProperties or given to the line-number constructor.
	 */
	String catchVariable=null;
	TransactionLayer catchTransactionLayer=null;
	/**
	 * Case-insensitive alternatives matched against a database error message after its spaces are
	 * removed; a match means no extra SQL error is filed.
	 */
	private static final String ERROR_PATTERN = "(?i)duplicate|foreignkey|syntaxerror|communicationslinkfailure|unknown";
	private static final Pattern EXCEPTION_PATTERN= Pattern.compile(ERROR_PATTERN);
	private static final Logger LOGGER=Logger.getLogger(RecoverStatement.class.getName());

	protected RecoverStatement()
	{
	}

	public RecoverStatement(CommonTree statementTree)
	{
		super(statementTree);
		// The catch variable is read from the tree here, so the tree must contain a catch block
		// with a variable node.
		updateProperties();
	}

	public RecoverStatement(String catchVariable, int lineNo)
	{
		super(lineNo);
		this.catchVariable = catchVariable;
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{
		LOGGER.log(Level.SEVERE, " :::: TRY CATCH STATEMENT :::: ");
		try{
			processTransaction(referencer);
		}catch(BreakException | ContinueException e){
			LOGGER.log(Level.SEVERE, " ::: [RecoverStatement] [execute] :: CATCH BLOCK Exception :::", e);
			super.execute(referencer);
			throw e;
		}
		catch (ExecutionException eex) {
			LOGGER.log(Level.SEVERE, " ::: [RecoverStatement] [execute] :: CATCH BLOCK ExecutionException :::",eex);
			// Done whether or not a catch block is set.
			referencer.getResultant().setFailure(false);
			// Only database-level causes are checked for severity; other causes go straight on to
			// the catch block.
			if(eex.getExceptionCause() != null && (eex.getExceptionCause() instanceof DataAccessException || eex.getExceptionCause() instanceof SQLException)){
				validateSeverity((Exception) eex.getExceptionCause(), referencer);
			}
			if(getCatchTransactionLayer() != null)
			{
				// The inherited variable name is pointed at the catch variable, so the update
				// below stores an ExceptionDotType wrapping the error under that name.
				variableName = catchVariable;
				updateValue(new ExceptionDotType(eex), referencer);
				try
				{
					catchTransactionLayer.processTransaction(referencer);
				}
				catch( ContinueException | BreakException e)
				{
					super.execute(referencer);
					throw e;
				}
				catch(SQLException sqe){
					LOGGER.log(Level.SEVERE, ":::Exception in recover statement::: SQLException ", sqe);
					// Database errors raised inside the catch block are filed as error 104 with
					// this statement's line instead of being propagated.
					referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlErrorDet", getLine()));
				}
				catch(QueryConstructionException qex){
					LOGGER.log(Level.SEVERE, ":::Exception in recover statement::: QueryConstructionException ", qex);
					referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlErrorDet", getLine()));
				}
				catch(ExecutionException eex1)
				{
					referencer.getResultant().fileError(eex1);	
				}
				catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "invalidStatementDet - UnPredictable exception", ex);
					// Any other Exception from the catch block is filed as error 105, so only
					// break and continue leave this statement by throwing.
					referencer.getResultant().fileError(ExecutionException.getInstance(105, "invalidStatementCause", "invalidStatementDet", getLine()));
				}

			}
		}
		// Runs after normal completion and after a handled error.
		super.execute(referencer);
	}

    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        LOGGER.log(Level.SEVERE, " :::: TRY CATCH STATEMENT :::: ");
        try{
            processTransaction(referencer);
        }catch(BreakException | ContinueException e){
            LOGGER.log(Level.SEVERE, " ::: [RecoverStatement] [execute] :: CATCH BLOCK Exception :::", e);
            super.executeUsingExpr(referencer);
            throw e;
        }
        catch (ExecutionException eex) {
            LOGGER.log(Level.SEVERE, " ::: [RecoverStatement] [execute] :: CATCH BLOCK ExecutionException :::",eex);
            referencer.getResultant().setFailure(false);
            if(eex.getExceptionCause() != null && (eex.getExceptionCause() instanceof DataAccessException || eex.getExceptionCause() instanceof SQLException)){
                validateSeverity((Exception) eex.getExceptionCause(), referencer);
            }
            if(getCatchTransactionLayer() != null)
            {
                variableName = catchVariable;
                // Same as the tree path, but the value is stored through the expression-based
                // update.
                updateValueUsingExpr(new ExceptionDotType(eex), referencer);
                try
                {
                    catchTransactionLayer.processTransaction(referencer);
                }
                catch( ContinueException | BreakException e)
                {
                    super.executeUsingExpr(referencer);
                    throw e;
                }
                catch(SQLException sqe){
                    LOGGER.log(Level.SEVERE, ":::Exception in recover statement::: SQLException ", sqe);
                    referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlErrorDet", getLineUsingExpr()));
                }
                catch(QueryConstructionException qex){
                    LOGGER.log(Level.SEVERE, ":::Exception in recover statement::: QueryConstructionException ", qex);
                    referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlErrorDet", getLineUsingExpr()));
                }
                catch(ExecutionException eex1)
                {
                    referencer.getResultant().fileError(eex1);
                }
                catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "invalidStatementDet - UnPredictable exception", ex);
                    referencer.getResultant().fileError(ExecutionException.getInstance(105, "invalidStatementCause", "invalidStatementDet", getLineUsingExpr()));
                }

            }
        }
        super.executeUsingExpr(referencer);
    }

    private void validateSeverity(Exception exceptionCause, ExecutionReferencer referencer) {

		// Example: a message of Duplicate entry becomes duplicateentry, which matches duplicate,
		// so nothing extra is filed; a message matching none of the alternatives is filed as error
		// 104.
		String message = exceptionCause.getMessage() != null ? exceptionCause.getMessage().replace(" ", "").toLowerCase():null;
		LOGGER.log(Level.SEVERE, "[RecoverStatement] [validateSeverity] ::: ", exceptionCause);
		// A cause with no message files nothing.
		if(message != null)
		{
			Matcher matcher=EXCEPTION_PATTERN.matcher(message);
			if(!matcher.find()) // No known error pattern matched: file an SQL error
			{
				// The line comes from the tree when there is one, and from the stored line number
				// otherwise.
				referencer.getResultant().fileError(ExecutionException.getInstance(104, "sqlErrorCause", "sqlException", statementTree!=null?getLine():getLineUsingExpr()));
			}
		}

	}

	/**
	 * Must be called before execution for a caught error to reach a catch block and for the catch
	 * variable to be set.
	 */
	public void setCatchTrasactionLayer(TransactionLayer transactionLayer) {
		this.catchTransactionLayer=transactionLayer;
	}

	private TransactionLayer getCatchTransactionLayer(){
		return catchTransactionLayer;
	}

	private void updateProperties() {
		// Node type 194 is the catch block; its child of type 196 holds the catch variable name
		CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
		this.catchVariable=catchBlock.getFirstChildWithType(196).getChild(0).getText();
	}

}
