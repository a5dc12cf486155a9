/*
 * Runs a Deluge function or statement block inside a module-manager transaction, keeping the
 * shared state in the holder returned by UsageHolder.USAGE. A transaction begins only when CRUD
 * statements have been counted and none is active. Nested function calls join the active
 * transaction. The outermost function call, or any snippet run, commits on success, rolls back on
 * an exception and clears the holder.
 */
package com.zoho.deluge.v2.core.transaction;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ExecutionStatus;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.StatementBlock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class TransactionHandler {

    /**
     * Compared against the holder's recorded maximum call depth, so a call is refused once that
     * maximum goes above 75.
     */
    private static final long MAX_FUNCTION_CALL_DEPTH = 75;

    /**
     * Throwing here means the class is never instantiated, even through reflection.
     */
    private TransactionHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The outermost call commits or rolls back the transaction still active when it ends, also one
     * a nested call opened; nested calls run inside it.
     */
    public static DelugeObject executeFunction(Function function, Object[] argumentArray,
            ExecutionDetails executionDetails, EngineSet engineSet) {
        UsageHolder usageHolder = UsageHolder.USAGE.get();
        // If A calls B, A sees depth 1 and B sees 2, so only A commits, rolls back and clears the
        // holder.
        boolean isTopLevelFunction = usageHolder.incrementFunctionCallDepth() == 1;
        // Evaluated before the body runs, so a nested call made while a transaction is active
        // never begins a second one.
        boolean isBeginTransaction = usageHolder.getCrudStatementCount() > 0 && !usageHolder.isTransactionActive();
        if (usageHolder.getFunctionCallDepthMax() > MAX_FUNCTION_CALL_DEPTH) {
            throw new FunctionException(FunctionException.Type.MAX_FUNCTION_CALL_DEPTH_EXCEEDED, new Object[]{MAX_FUNCTION_CALL_DEPTH});
        }
        try {
            if (isBeginTransaction) {
                engineSet.getExpressionEngine().getModuleManager().beginTransaction();

                usageHolder.setTransactionActive(true);
            }

            DelugeObject delugeObject = function.execute(argumentArray, executionDetails, engineSet);

            if (isTopLevelFunction && usageHolder.isTransactionActive()) {
                engineSet.getExpressionEngine().getModuleManager().commitTransaction();

                usageHolder.setTransactionActive(false);
            }

            return delugeObject;
        } catch (Exception e) {
            // A nested failure leaves the transaction open and rethrows, and the outermost call
            // then rolls it back.
            if (isTopLevelFunction && usageHolder.isTransactionActive()) {
                engineSet.getExpressionEngine().getModuleManager().rollbackTransaction();

                usageHolder.setTransactionActive(false);
            }

            throw e;
        } finally {
            // Decremented on every exit from the try, so the caller sees its own depth again.
            usageHolder.decrementFunctionCallDepth();

            if (isTopLevelFunction) {
                UsageHolder.USAGE.remove();
            }
        }
    }


    public static DelugeObject executeSnippet(StatementBlock statementBlock, ExecutionDetails executionDetails, EngineSet engineSet) {
        UsageHolder usageHolder = UsageHolder.USAGE.get();
        // Snippets do not touch the call depth.
        boolean isBeginTransaction = usageHolder.getCrudStatementCount() > 0 && !usageHolder.isTransactionActive();
        try {
            if (isBeginTransaction) {

                engineSet.getExpressionEngine().getModuleManager().beginTransaction();

                usageHolder.setTransactionActive(true);
            }

            DelugeObject delugeObject = statementBlock.execute(executionDetails, engineSet);
            // Status is set before the commit, so a failing commit still reaches the catch, which
            // records the exception.
            executionDetails.setStatus(ExecutionStatus.SUCCESS);

            // Unlike executeFunction, this commits whatever transaction is active, with no
            // top-level check.
            if (usageHolder.isTransactionActive()) {
                engineSet.getExpressionEngine().getModuleManager().commitTransaction();

                usageHolder.setTransactionActive(false);
            }

            return delugeObject;
        } catch (Exception e) {
            if (usageHolder.isTransactionActive()) {
                engineSet.getExpressionEngine().getModuleManager().rollbackTransaction();

                usageHolder.setTransactionActive(false);
            }

            executionDetails.setException(e);
            throw e;
        } finally {
            UsageHolder.USAGE.remove();
        }
    }

}
