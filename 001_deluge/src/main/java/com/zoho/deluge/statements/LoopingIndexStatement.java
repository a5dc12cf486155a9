/*
 * Runs a block body once per integer index from 0 up to a given end, for loops that step by
 * position instead of by element.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;

import org.antlr.runtime.tree.CommonTree;

public class LoopingIndexStatement extends BlockStatement {
    protected LoopingIndexStatement() {
    }

    protected LoopingIndexStatement(CommonTree statementTree) {
        super(statementTree);
    }

    protected LoopingIndexStatement(CommonTree statementTree, String nextToken) {
        super(statementTree, nextToken);
    }

    protected LoopingIndexStatement(String variableName, int lineNo)
    {
        super(variableName, lineNo);
    }

    /**
     * Each pass stores the index as the loop value and runs the body. A ContinueException skips to
     * the next index, a BreakException ends the loop, and BlockStatement's execute runs afterwards
     * either way. An endIndex of 0 or less runs no pass.
     */
    public void execute(ExecutionReferencer referencer,int endIndex) {
    	for (int i = 0; i < endIndex; i++) {
            try {
                // The int is turned into a Long through its decimal string, so index 2 becomes 2L.
                updateValue(new Long(i + ""), referencer);
                processTransaction(referencer);
            } catch (ContinueException e) {
            } catch (BreakException e) {
                break;
            }
        }
        super.execute(referencer);
    }

    /**
     * The same loop for statements built from a DelugeExpression, using the expression-based value
     * update and BlockStatement's executeUsingExpr at the end.
     */
    public void executeUsingExpr(ExecutionReferencer referencer,int endIndex) {
    	for (int i = 0; i < endIndex; i++) {
            try {
                updateValueUsingExpr(new Long(i + ""), referencer);
                processTransaction(referencer);
            } catch (ContinueException e) {
            } catch (BreakException e) {
                break;
            }
        }
        super.executeUsingExpr(referencer);
    }
}
