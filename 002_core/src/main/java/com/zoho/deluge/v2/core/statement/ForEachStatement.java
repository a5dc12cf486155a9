package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;
import com.zoho.deluge.v2.core.object.DelugeRecord;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.table.DelugeTable;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Represents a {@code for each} loop in the Deluge grammar.
 *
 * <p>Syntax: {@code for each variableName in iterationExpression { …statements… }}</p>
 *
 * <p>Evaluates the iteration expression to obtain an iterator and binds each element
 * to {@code variableName} before executing the body.
 * Supports {@code break} and {@code continue}.</p>
 *
 * <p>During validation, if the iterated expression is typed as a {@code DelugeTable},
 * the variable is typed as {@code DelugeRecord} and associated with that table
 * for field-access resolution.</p>
 *
 * @see StatementBlock
 */
@DefaultQualifier(NonNull.class)
public class ForEachStatement extends StatementBlock {

    /**
     * The name of the loop variable that receives each element from the iterator.
     */
    protected String variableName;

    /**
     * The expression that produces the iterable value.
     */
    protected DelugeExpression iterationExpression;

    /**
     * Constructs a for-each loop.
     *
     * @param variableName       the loop variable name
     * @param iterationExpression the expression producing the iterable
     * @param statements         the statements in the loop body
     * @param range              the source position range
     */
    public ForEachStatement(String variableName, DelugeExpression iterationExpression, DelugeStatement[] statements, Range range) {
        super(statements, false, range);
        this.variableName = variableName;
        this.iterationExpression = iterationExpression;
    }

    /**
     * Evaluates the iteration expression, then for each element sets the loop variable
     * and executes the body.
     *
     * <ul>
     *   <li>{@link BreakException} — exits the loop.</li>
     *   <li>{@link ContinueException} — advances to the next element.</li>
     * </ul>
     */
    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try {
            DelugeObject listExpressionValue = iterationExpression.execute(executionDetails, engineSet);
            // Only values that provide a DelugeValueIterator are iterated. For any other value the
            // body never runs and the loop still returns DelugeObject.NULL.
            if(listExpressionValue instanceof OperationUtil.ValueIteratorOperation){
                OperationUtil.ValueIteratorOperation.DelugeValueIterator iter = ((OperationUtil.ValueIteratorOperation)listExpressionValue).getDelugeValueIterator();
                // The one-element path is allocated once and reused for every element.
                String variablePath[] = new String[]{variableName};
                while (iter.hasNext()) {
                    try {
                        // The loop variable is assigned before each body pass, so the body always
                        // sees the current element.
                        engineSet.getExpressionEngine().setVariableValue(variablePath, iter.getNextValue());
                        executeBody(executionDetails, engineSet);
                    } catch (BreakException be) {
                        // break stops iteration; any remaining elements are never fetched.
                        break;
                    } catch(ContinueException e){
                        // Continue to next iteration
                    }
                }
            }
        } finally {
            // Cleanup also runs when the iteration expression itself throws.
            cleanupLocalVariables(engineSet);
        }
        return DelugeObject.NULL;
    }

    /**
     * Validates the iteration expression and sets the loop variable's type.
     * If the expression is a {@code DelugeTable}, the variable is bound as {@code DelugeRecord}
     * and associated with the source table name.
     */
    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        // The set returned by the iteration expression is modified in place. Adding DelugeObject
        // lets the loop variable be treated as a generic object.
        Set<Class<? extends DelugeObject>> universalSet = iterationExpression.validateExpression(statementFactory, vd);
        universalSet.add(DelugeObject.class);
        // In the table branch the variable is typed only as DelugeRecord; DelugeObject is not
        // added to its types.
        if(universalSet.contains(DelugeTable.class)){
            statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(new String[]{variableName}, new HashSet<Class<? extends DelugeObject>>() {
                {
                    add(DelugeRecord.class);
                }
            });
            // The cast requires a table-typed iteration expression to be an IdentifierExpression;
            // any other expression type throws ClassCastException. The first element of its
            // variable path is recorded as the table name.
            statementFactory.getEngineSet().getExpressionEngine().setAssociatedTableVariable(variableName, ((IdentifierExpression)iterationExpression).getVariableName()[0]);
        } else {
            statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(new String[]{variableName}, universalSet);
        }
        
        // The loop variable's types are set before the body is validated, so references to it
        // inside the body resolve.
        vd.enterLoopContext();
        try {
            super.validateExpression(statementFactory, vd);
        } finally {
            vd.exitLoopContext();
        }
        
        // A loop contributes no result types.
        return new HashSet<>();
    }

    /**
     * Returns the loop variable name.
     *
     * @return the variable name
     */
    public String getVariableName() {
        return variableName;
    }

    /**
     * Returns the expression that produces the iterable.
     *
     * @return the iteration expression
     */
    public DelugeExpression getIterationExpression() {
        return iterationExpression;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitForEachStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformForEachStatement(this);
    }
}
