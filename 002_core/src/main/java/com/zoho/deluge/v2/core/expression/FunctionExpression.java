/*
 * Represents a call to a named function, optionally qualified by a package, with argument
 * expressions. At run time it evaluates the arguments in order, asks the function engine manager
 * for the matching FunctionDetail and runs it with the evaluated values. Validation resolves the
 * FunctionEngine, checks that the engine knows the FunctionIdentifier stored through
 * setFunctionIdentifier, validates each argument and hands their result types to the engine.
 * setFunctionIdentifier must therefore run before validation, and setNoReturn lets a void result
 * pass validation.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.DelugeVoid;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class FunctionExpression implements DelugeExpression {

    protected boolean isAppliedFunction;
    protected @Nullable String packageName;
    protected String functionName;
    protected DelugeExpression[] arguments;
    /**
     * Null until setFunctionIdentifier is called and not meant to return to null afterwards;
     * validation passes it to the engine's checks.
     */
    protected @MonotonicNonNull FunctionIdentifier functionIdentifier;
    protected Range range;
    protected TokenRange functionIdentifierRange;
    /**
     * True by default; while it is set, a validated result set containing DelugeVoid is rejected
     * with CANT_BE_ASSIGNED.
     */
    private boolean hasReturn = true;

    public FunctionExpression(boolean isAppliedFunction, @Nullable String packageName, String functionName,
                              DelugeExpression[] arguments,
                              TokenRange functionIdentifierRange,
                              Range range) {
        this.isAppliedFunction = isAppliedFunction;
        this.packageName = packageName;
        this.functionName = functionName;
        this.arguments = arguments;
        this.functionIdentifierRange = functionIdentifierRange;
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        try {
            // index always equals argumentIndex, so each value lands in its argument's slot;
            // arguments run before the function lookup, so an argument error surfaces before a
            // lookup error.
            int index = 0;
            DelugeObject[] argumentValues = new DelugeObject[arguments.length];
            for (int argumentIndex = 0; argumentIndex < arguments.length; argumentIndex++) {
                argumentValues[index++] = arguments[argumentIndex].execute(executionDetails, engineSet);
            }
            FunctionEngineManager functionEngineManager = engineSet.getExpressionEngine().getFunctionEngineManager();
            // The manager receives the whole node rather than only the name, so it can use any of
            // the call's stored details to pick the function.
            FunctionDetail functionDetail = functionEngineManager.getFunctionDetails(this);
            return functionDetail.execute(engineSet.getExpressionEngine(), argumentValues, executionDetails);
        } catch (SuperDelugeException ex) {
            // A range already set by a nested node is kept, while the line is overwritten with
            // this call's start line.
            if (ex.getRange() == null) {
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        } catch (Exception ex) {
            // Any other exception becomes a FUNCTION_EXECUTION_ERROR naming the function, with the
            // original as cause; unlike the branch above, no range is set on it.
            FunctionException functionException = new FunctionException(FunctionException.Type.FUNCTION_EXECUTION_ERROR,
                    new String[]{functionName}, range.getStartLine());
            functionException.initCause(ex);
            throw functionException;
        }
    }

    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        try {
            // A raw HashSet array, since Java forbids creating arrays of a generic type; it holds
            // one slot per argument in argument order.
            Set<Class<? extends DelugeObject>>[] argumentsReturnTypes = new HashSet[arguments.length];
            int i = 0;
            FunctionEngineManager functionEngineManager = statementFactory.getEngineSet().getExpressionEngine().getFunctionEngineManager();
            FunctionEngine functionEngine = functionEngineManager.getFunctionEngine(this);
            // A missing engine means the name itself is unknown, while an engine lacking details
            // for the identifier is reported as an argument count mismatch; both checks run before
            // any argument is validated.
            if (functionEngine == null) {
                throw new FunctionException(FunctionException.Type.FUNCTION_NOT_FOUND, new String[]{functionName}, range.getStartLine());
            }
            if (!functionEngine.hasFunctionDetails(functionIdentifier)) {
                throw new FunctionException(FunctionException.Type.ARGUMENT_COUNT_MISMATCHES, new String[]{functionName}, range.getStartLine());
            }
            for (DelugeExpression e : arguments) {
                argumentsReturnTypes[i++] = e.validateExpression(statementFactory, vd);
            }
            Set<Class<? extends DelugeObject>> returnClass = functionEngine.validateFunction(functionIdentifier, argumentsReturnTypes,
                    functionIdentifierRange,
                    vd);
            // Example: a function whose result types are {DelugeVoid} is rejected while hasReturn
            // is true but accepted after setNoReturn. This exception carries no line, so the catch
            // below supplies range and line.
            if (returnClass.contains(DelugeVoid.class) && hasReturn) {
                throw new FunctionException(FunctionException.Type.CANT_BE_ASSIGNED, new String[]{functionName});
            }
            return returnClass;
        } catch (SuperDelugeException ex) {
            if (ex.getRange() == null) {
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    public boolean isAppliedFunction() {
        return isAppliedFunction;
    }

    public @Nullable String getPackageName() {
        return packageName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public DelugeExpression[] getArguments() {
        return arguments;
    }

    public void setFunctionIdentifier(FunctionIdentifier functionIdentifier) {
        this.functionIdentifier = functionIdentifier;
    }

    /**
     * One-way switch: nothing in this class sets hasReturn back to true.
     */
    public void setNoReturn() {
        this.hasReturn = false;
    }

    public TokenRange getFunctionIdentifierRange() {
        return functionIdentifierRange;
    }

    public FunctionIdentifier getFunctionIdentifier() {
        return functionIdentifier;
    }

    public boolean hasReturn() {
        return hasReturn;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitFunctionExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformFunctionExpression(this);
    }
}
