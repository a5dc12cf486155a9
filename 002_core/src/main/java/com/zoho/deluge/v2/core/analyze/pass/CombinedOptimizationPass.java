package com.zoho.deluge.v2.core.analyze.pass;

import com.zoho.deluge.v2.core.analyze.context.AnalysisContext;
import com.zoho.deluge.v2.core.analyze.context.VariableInfo;
import com.zoho.deluge.v2.core.analyze.visitor.AbstractASTTransformer;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.AndExpression;
import com.zoho.deluge.v2.core.expression.BinaryOperatorExpression;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.expression.OrExpression;
import com.zoho.deluge.v2.core.expression.UnaryOperatorExpression;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeDuration;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.BreakStatement;
import com.zoho.deluge.v2.core.statement.ContinueStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.DoWhileStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.statement.WhileStatement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Combines constant propagation, constant folding, and dead store elimination
 * into a single AST rewrite pass.
 * 
 * For context-dependent optimizations (constant propagation, DSE), uses
 * precomputed maps from AnalysisContext. For context-independent optimizations
 * (constant folding, short-circuit elimination), checks expression subtrees on
 * the fly.
 */
public class CombinedOptimizationPass extends AbstractASTTransformer {

    /**
     * Built but never consulted by this class; side-effect checks in this pass come only through
     * the context's precomputed answers.
     */
    private final AnalysisContext context;
    private final EngineSet engineSet;
    private final SideEffectChecker sideEffectChecker;

    /**
     * Variables that can be replaced with their constant values.
     * Key: variable name -> value is the exact ConstantExpression from the script.
     */
    private final Map<String, ConstantExpression> propagatableConstants = new HashMap<>();

    /** Variables that can be replaced with another variable. */
    private final Map<String, String[]> propagatableCopies = new HashMap<>();

    /** The block currently being transformed (set in transformStatementBlock) */
    private @Nullable StatementBlock currentTransformingBlock;

    /**
     * The propagation maps are built once, here, from the context, so the context must already
     * describe the block later passed to optimize(); context changes after construction are not
     * reflected.
     */
    public CombinedOptimizationPass(AnalysisContext context, EngineSet engineSet) {
        this.context = context;
        this.engineSet = engineSet;
        this.sideEffectChecker = new SideEffectChecker(engineSet);
        buildPropagationMaps();
    }

    /**
     * Uses precomputed variable info from AnalysisContext to identify
     * constant propagation candidates.
     */
    private void buildPropagationMaps() {
        // Because of the continue statements, the first loop places each variable in at most one
        // of the two maps.
        for (Map.Entry<String, VariableInfo> entry : context.getVariableInfoMap().entrySet()) {
            String varName = entry.getKey();
            VariableInfo info = entry.getValue();

            // Can propagate constants: single assignment with Constant expression.
            // Read count <= 1 is safe for all constants. For read count > 1,
            // duplicating is only safe for zero-cost constants (true/false/null).
            if (info.isSingleConstantAssignment()) {
                ConstantExpression constExpr = (ConstantExpression) info.getSingleAssignmentExpression();
                // Example: x = "abc" read twice stays a variable, while flag = true read five
                // times is propagated.
                if (info.getReadCount() > 1 && !isZeroCostConstant(constExpr)) {
                    continue;
                }
                propagatableConstants.put(varName, constExpr);
                continue;
            }

            // Can propagate copies: single assignment with Identifier expression
            if (info.isSingleIdentifierAssignment()) {
                IdentifierExpression srcExpr = (IdentifierExpression) info.getSingleAssignmentExpression();
                // Only the first segment of the source path is looked up, but the whole path array
                // is stored and later substituted as is.
                String srcVarName = srcExpr.getVariableName()[0];
                VariableInfo srcInfo = context.getVariableInfo(srcVarName);
                // A source with no recorded info, with more than one assignment (a parameter counts
                // one), or set in another block, is not used, since its value at a read could differ
                // from its value at the copy.
                if (srcInfo != null && srcInfo.getAssignments().size() == 1 && !srcInfo.hasSideEffectAssignment()
                        && context.getVariableDefiningScope(srcVarName) == context.getVariableDefiningScope(varName)) {
                    // Source is assigned only once
                    propagatableCopies.put(varName, srcExpr.getVariableName());
                }
            }
        }

        // Combine: if X = Y and Y = constant (and both are single-assignment),
        // promote X to constant too
        for (Map.Entry<String, String[]> entry : new ArrayList<>(propagatableCopies.entrySet())) {
            String[] target = entry.getValue();
            // Follows copy chains: with x = y, y = z and z = 5, x resolves to z and then to the
            // constant 5. It stops at a multi-segment path or at a name that is not itself a copy.
            while (target.length == 1 && propagatableCopies.containsKey(target[0])) {
                target = propagatableCopies.get(target[0]);
            }
            if (target.length == 1) {
                ConstantExpression srcConstant = propagatableConstants.get(target[0]);
                if (srcConstant != null) {
                    String copyVar = entry.getKey();
                    VariableInfo copyInfo = context.getVariableInfo(copyVar);
                    // Same read-count rule as the first loop, applied to the reads of the copy
                    // variable rather than the source.
                    if (copyInfo != null && (copyInfo.getReadCount() <= 1 || isZeroCostConstant(srcConstant))) {
                        propagatableConstants.put(copyVar, srcConstant);
                        // Keeps each variable in exactly one map, so a variable is never both a
                        // constant and a copy.
                        propagatableCopies.remove(copyVar);
                    }
                }
            }
        }
    }

    /**
     * Run the combined optimization pass on a statement block.
     */
    public StatementBlock optimize(StatementBlock block) {
        // Anything other than a StatementBlock, including null, yields the original block
        // unchanged.
        DelugeStatement result = transformStatement(block);
        if (result instanceof StatementBlock) {
            return (StatementBlock) result;
        }
        return block;
    }

    /**
     * Transfers local variable list from the original block to the new block.
     */
    private void transferBlockLocals(StatementBlock originalBlock, StatementBlock newBlock) {
        // Copies the local set into a fresh list. An empty set leaves the block's existing list
        // untouched.
        Set<String> locals = context.getBlockLocalVariables(originalBlock);
        if (!locals.isEmpty()) {
            newBlock.setLocalVariableList(new ArrayList<>(locals));
        }
    }

    /**
     * Merges locals from an inlined block (e.g., if-true body) into the parent
     * block.
     */
    private void mergeInlinedLocals(StatementBlock inlinedBlock) {
        // With no enclosing block being transformed, the inlined locals are not recorded anywhere.
        if (currentTransformingBlock == null)
            return;
        Set<String> inlinedLocals = context.getBlockLocalVariables(inlinedBlock);
        for (String var : inlinedLocals) {
            context.addBlockLocalVariable(currentTransformingBlock, var);
        }
    }

    // =========================================================================
    // Expression transforms — constant/copy propagation + constant folding
    // =========================================================================

    @Override
    public DelugeExpression transformIdentifierExpression(IdentifierExpression expr) {
        // Only single-segment names are replaced; a path such as a.b keeps its reference.
        if (expr.getVariableName().length == 1) {
            String varName = expr.getVariableName()[0];

            // Constant propagation — reuse the script constant string directly
            ConstantExpression constant = propagatableConstants.get(varName);
            if (constant != null) {
                // A fresh node per use so each carries the range of the identifier it replaces.
                return new ConstantExpression(constant.getScriptConstantString(), expr.getRange());
            }

            // Copy propagation
            String[] sourceVar = propagatableCopies.get(varName);
            if (sourceVar != null) {
                return new IdentifierExpression(sourceVar, expr.getRange());
            }
        }
        return expr;
    }

    @Override
    public DelugeExpression transformBinaryOperatorExpression(BinaryOperatorExpression expr) {
        // Children are transformed first, so nested constants fold bottom-up, e.g. (1 + 2) * 3
        // becomes 3 * 3 and then 9.
        DelugeExpression result = super.transformBinaryOperatorExpression(expr);
        if (result instanceof BinaryOperatorExpression) {
            BinaryOperatorExpression binExpr = (BinaryOperatorExpression) result;

            // Constant folding for binary operations
            DelugeExpression folded = tryFoldBinary(binExpr);
            if (folded != null)
                return folded;
        }
        return result;
    }

    @Override
    public DelugeExpression transformUnaryOperatorExpression(UnaryOperatorExpression expr) {
        DelugeExpression result = super.transformUnaryOperatorExpression(expr);
        if (result instanceof UnaryOperatorExpression) {
            UnaryOperatorExpression unaryExpr = (UnaryOperatorExpression) result;

            // Constant folding for unary operators
            DelugeExpression folded = tryFoldUnary(unaryExpr);
            if (folded != null)
                return folded;
        }
        return result;
    }

    @Override
    public DelugeExpression transformAndExpression(AndExpression expr) {
        DelugeExpression result = super.transformAndExpression(expr);
        // The super call may already have replaced the node, so folding applies only if it is
        // still an AndExpression.
        if (!(result instanceof AndExpression))
            return result;
        AndExpression andExpr = (AndExpression) result;

        // Short-circuit: if both are constants, fold them
        if (isConstantBoolean(andExpr.getLhs()) && isConstantBoolean(andExpr.getRhs())) {
            boolean lhsVal = isConstantTrue(andExpr.getLhs());
            boolean rhsVal = isConstantTrue(andExpr.getRhs());
            boolean r = lhsVal && rhsVal;
            return new ConstantExpression(String.valueOf(r), andExpr.getRange());
        }

        return result;
    }

    @Override
    public DelugeExpression transformOrExpression(OrExpression expr) {
        DelugeExpression result = super.transformOrExpression(expr);
        // The super call may already have replaced the node, so folding applies only if it is
        // still an OrExpression.
        if (!(result instanceof OrExpression))
            return result;
        OrExpression orExpr = (OrExpression) result;

        // Short-circuit: if both are constants, fold them
        if (isConstantBoolean(orExpr.getLhs()) && isConstantBoolean(orExpr.getRhs())) {
            boolean lhsVal = isConstantTrue(orExpr.getLhs());
            boolean rhsVal = isConstantTrue(orExpr.getRhs());
            boolean r = lhsVal || rhsVal;
            return new ConstantExpression(String.valueOf(r), orExpr.getRange());
        }

        return result;
    }

    /**
     * Try to fold binary constant expressions using the engine's binary operation.
     * Converts DelugeObject results back to script constant strings for inline
     * embedding.
     * Returns null if not foldable.
     */
    private @Nullable DelugeExpression tryFoldBinary(BinaryOperatorExpression expr) {
        // Both operands must already be literals; each literal string is parsed into a value by
        // the engine.
        if (expr.getLhs() instanceof ConstantExpression && expr.getRhs() instanceof ConstantExpression) {
            try {
                DelugeObject lhsVal = engineSet.getExpressionEngine().getConstantValue(
                        ((ConstantExpression) expr.getLhs()).getScriptConstantString());
                DelugeObject rhsVal = engineSet.getExpressionEngine().getConstantValue(
                        ((ConstantExpression) expr.getRhs()).getScriptConstantString());
                DelugeObject result = engineSet.getExpressionEngine()
                        .performBinaryOperation(expr.getOperator(), lhsVal, rhsVal);
                // Result types with no literal form give null here, and the expression stays
                // unfolded.
                String constantStr = toScriptConstant(result);
                if (constantStr == null)
                    return null;
                return new ConstantExpression(constantStr, expr.getRange());
            } catch (Exception e) {
                // If folding throws, don't fold
            }
        }
        return null;
    }

    /**
     * Try to fold unary constant expressions using the engine's unary operation.
     * Returns null if not foldable.
     */
    private @Nullable DelugeExpression tryFoldUnary(UnaryOperatorExpression expr) {
        if (!(expr.getExpr() instanceof ConstantExpression))
            return null;
        // Same policy as binary folding: any failure keeps the unfolded expression.
        try {
            DelugeObject val = engineSet.getExpressionEngine().getConstantValue(
                    ((ConstantExpression) expr.getExpr()).getScriptConstantString());
            DelugeObject result = engineSet.getExpressionEngine().performUnaryOperation(expr.getOperator(), val);
            String constantStr = toScriptConstant(result);
            if (constantStr == null)
                return null;
            return new ConstantExpression(constantStr, expr.getRange());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a DelugeObject to a valid Deluge script constant string.
     * Returns null for object types that cannot be folded to a literal constant
     * (e.g., lists, maps).
     */
    private @Nullable String toScriptConstant(DelugeObject value) {
        if (value instanceof DelugeNumber) {
            Object javaObj = value.getJavaObject();
            // Long is printed directly. BigDecimal uses toPlainString to avoid exponent notation,
            // e.g. 1E+3 is written as 1000.
            if (javaObj instanceof Long) {
                return String.valueOf(javaObj);
            }
            if (javaObj instanceof BigDecimal) {
                return ((BigDecimal) javaObj).toPlainString();
            }
            return value.getTextValue();
        }
        if (value instanceof DelugeBoolean) {
            // Identity comparison with DelugeBoolean.TRUE; any other boolean instance is written
            // as false.
            return value == DelugeBoolean.TRUE ? "true" : "false";
        }
        if (value instanceof DelugeText) {
            // Written in double-quoted form via quoteString so it reads back as a text literal.
            return DelugeObjectUtil
                    .quoteString(value.getTextValue(), '"', new StringBuilder()).toString();
        }
        // Durations, date-times, dates and times are all written as their text value inside single
        // quotes.
        if (value instanceof DelugeDuration) {
            return "'" + value.getTextValue() + "'";
        }
        if (value instanceof DelugeDateTime) {
            return "'" + value.getTextValue() + "'";
        }
        if (value instanceof DelugeDate) {
            return "'" + value.getTextValue() + "'";
        }
        if (value instanceof DelugeTime) {
            return "'" + value.getTextValue() + "'";
        }
        return null;
    }

    // =========================================================================
    // Statement transforms — dead store elimination
    // =========================================================================

    @Override
    public @Nullable DelugeStatement transformAssignmentStatement(AssignmentStatement stmt) {
        // Dead store: assignment has no remaining reads.
        if (context.isDeadStore(stmt)) {
            // Returning null drops the statement together with its right-hand expression.
            return null; // eliminate completely
        }

        // Global unused assignment elimination for single-segment variables
        // whose assignments can be removed.
        if (stmt.getVariablePath().length == 1) {
            // Only plain targets such as x = ... are checked; a path target such as m.k = ... is
            // never removed here.
            String varName = stmt.getVariablePath()[0];
            VariableInfo info = context.getVariableInfo(varName);
            if (info != null && info.canRemoveAssignments()) {
                return null;
            }
        }

        // Constant/copy propagation inside the assigned expression is applied via
        // transformIdentifierExpression.
        return super.transformAssignmentStatement(stmt);
    }

    // =========================================================================
    // Statement block transform — filter out eliminated statements
    // =========================================================================

    @Override
    public @Nullable DelugeStatement transformStatementBlock(StatementBlock block) {
        // Saved and restored so that, after a nested block returns, the field points at the
        // enclosing block again.
        StatementBlock previousBlock = currentTransformingBlock;
        currentTransformingBlock = block;

        DelugeStatement[] stmts = block.getStatements();
        List<DelugeStatement> result = new ArrayList<>();
        boolean changed = false;

        for (DelugeStatement stmt : stmts) {
            // A null result means the child transform removed the statement.
            DelugeStatement transformed = transformStatement(stmt);
            if (transformed != null) {
                result.add(transformed);
                // Reference comparison: any child that comes back as a new node marks the block
                // changed.
                if (transformed != stmt) {
                    changed = true;
                }
                // After a control-flow terminator (return/break/continue),
                // statements below are unreachable — truncate them.
                if (transformed instanceof ReturnStatement
                        || transformed instanceof BreakStatement
                        || transformed instanceof ContinueStatement) {
                    // Truncation counts as a change only when statements were skipped. Example: a
                    // return at index 1 of 3 statements gives result size 2 < 3.
                    if (result.size() < stmts.length) {
                        changed = true;
                    }
                    break;
                }
            } else {
                changed = true; // statement was eliminated
            }
        }

        currentTransformingBlock = previousBlock;

        // An unchanged block is returned by reference, so a parent's identity checks can keep
        // their own nodes; locals are still refreshed from the context.
        if (!changed) {
            transferBlockLocals(block, block);
            return block;
        }
        StatementBlock newBlock = new StatementBlock(result.toArray(new DelugeStatement[0]), block.isFirstTime(), block.getRange());
        transferBlockLocals(block, newBlock);
        return newBlock;
    }

    // =========================================================================
    // Control flow — short-circuit elimination for constant conditions
    // =========================================================================

    @Override
    public @Nullable DelugeStatement transformIfStatement(IfStatement stmt) {
        // Transformed first so propagated constants can turn it into a literal, e.g. if(flag) with
        // flag = true becomes if(true).
        DelugeExpression newCondition = transformExpression(stmt.getConditionExpression());

        if (isConstantTrue(newCondition)) {
            // Merge inlined block locals into parent before returning
            mergeInlinedLocals(stmt);
            DelugeStatement[] body = transformStatements(stmt.getStatements());
            // An empty body removes the if; one statement is returned bare; several are wrapped in
            // a new block.
            if (body.length == 0)
                return null;
            if (body.length == 1)
                return body[0];
            return new StatementBlock(body, false, stmt.getRange());
        }

        if (isConstantFalse(newCondition)) {
            if (stmt.getElseStatementBlock() != null) {
                mergeInlinedLocals(stmt.getElseStatementBlock());
                return transformStatement(stmt.getElseStatementBlock());
            }
            // No else: remove the entire if block
            return null;
        }

        // Condition not constant — recurse into bodies
        DelugeStatement[] newBody = transformStatements(stmt.getStatements());
        StatementBlock newElse = null;
        if (stmt.getElseStatementBlock() != null) {
            newElse = (StatementBlock) transformStatement(stmt.getElseStatementBlock());
        }

        // The original node is kept only when condition, body and else all came back as the same
        // references.
        if (newCondition == stmt.getConditionExpression() && newBody == stmt.getStatements()
                && newElse == stmt.getElseStatementBlock()) {
            transferBlockLocals(stmt, stmt);
            return stmt;
        }
        IfStatement newStmt = new IfStatement(newCondition, newBody, newElse, stmt.getRange());
        transferBlockLocals(stmt, newStmt);
        return newStmt;
    }

    @Override
    public @Nullable DelugeStatement transformWhileStatement(WhileStatement stmt) {
        DelugeExpression newCondition = transformExpression(stmt.getConditionExpression());

        // Only a literal false condition removes the loop, since the body can never run;
        // while(true) is kept.
        if (isConstantFalse(newCondition)) {
            return null; // while(false) — skip the entire loop
        }

        DelugeStatement[] newBody = transformStatements(stmt.getStatements());
        if (newCondition == stmt.getConditionExpression() && newBody == stmt.getStatements()) {
            transferBlockLocals(stmt, stmt);
            return stmt;
        }
        WhileStatement newStmt = new WhileStatement(newCondition, newBody, stmt.getRange());
        transferBlockLocals(stmt, newStmt);
        return newStmt;
    }

    @Override
    public @Nullable DelugeStatement transformDoWhileStatement(DoWhileStatement stmt) {
        DelugeStatement[] newBody = transformStatements(stmt.getStatements());
        DelugeExpression newCondition = transformExpression(stmt.getConditionExpression());

        // A do-while body runs exactly once before a false condition is checked, so it is inlined
        // like an if(true) body, unless it holds a break or continue that belongs to this loop.
        if (isConstantFalse(newCondition) && !containsLoopExit(newBody)) {
            // Do-while body always executes once, then exits. Inline the body.
            mergeInlinedLocals(stmt);
            if (newBody.length == 0)
                return null;
            if (newBody.length == 1)
                return newBody[0];
            return new StatementBlock(newBody, false, stmt.getRange());
        }

        if (newBody == stmt.getStatements() && newCondition == stmt.getConditionExpression()) {
            transferBlockLocals(stmt, stmt);
            return stmt;
        }
        DoWhileStatement newStmt = new DoWhileStatement(newCondition, newBody, stmt.getRange());
        transferBlockLocals(stmt, newStmt);
        return newStmt;
    }

    @Override
    public @Nullable DelugeStatement transformForEachStatement(ForEachStatement stmt) {
        DelugeExpression newIter = transformExpression(stmt.getIterationExpression());
        DelugeStatement[] newBody = transformStatements(stmt.getStatements());
        if (newIter == stmt.getIterationExpression() && newBody == stmt.getStatements()) {
            transferBlockLocals(stmt, stmt);
            return stmt;
        }
        ForEachStatement newStmt = new ForEachStatement(stmt.getVariableName(), newIter, newBody, stmt.getRange());
        transferBlockLocals(stmt, newStmt);
        return newStmt;
    }

    @Override
    public @Nullable DelugeStatement transformTryCatchStatement(TryCatchStatement stmt) {
        DelugeStatement[] newTryBody = transformStatements(stmt.getStatements());
        StatementBlock newCatch = (StatementBlock) transformStatement(stmt.getCatchStatementBlock());
        // The original node is kept only when both bodies came back as the same references.
        if (newTryBody == stmt.getStatements() && newCatch == stmt.getCatchStatementBlock()) {
            transferBlockLocals(stmt, stmt);
            return stmt;
        }
        // If the catch block became null, substitute an empty block
        // so as not to produce a null-catch try/catch statement.
        if (newCatch == null) {
            // The empty catch block reuses the original catch block's range.
            newCatch = new StatementBlock(new DelugeStatement[0], false, stmt.getCatchStatementBlock().getRange());
        }
        TryCatchStatement newStmt = new TryCatchStatement(newTryBody, newCatch, stmt.getCatchVariableName(), stmt.getRange());
        transferBlockLocals(stmt, newStmt);
        return newStmt;
    }

    // =========================================================================
    // Helper methods
    // =========================================================================

    /**
     * Returns true if the constant has zero evaluation cost (inline literal).
     * Only boolean and null constants qualify.
     */
    private boolean isZeroCostConstant(ConstantExpression expr) {
        // Comparison ignores case, so TRUE, False and NULL also count.
        String value = expr.getScriptConstantString();
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value);
    }

    private boolean isConstantTrue(DelugeExpression expr) {
        // Only a literal written as true in any case matches; an expression that merely evaluates
        // to true does not.
        return expr instanceof ConstantExpression
                && "true".equalsIgnoreCase(((ConstantExpression) expr).getScriptConstantString());
    }

    private boolean isConstantFalse(DelugeExpression expr) {
        return expr instanceof ConstantExpression
                && "false".equalsIgnoreCase(((ConstantExpression) expr).getScriptConstantString());
    }

    private boolean isConstantBoolean(DelugeExpression expr) {
        return isConstantTrue(expr) || isConstantFalse(expr);
    }

    private boolean containsLoopExit(DelugeStatement[] stmts) {
        for (DelugeStatement s : stmts) {
            if (s instanceof BreakStatement || s instanceof ContinueStatement)
                return true;
            if (s instanceof WhileStatement || s instanceof DoWhileStatement || s instanceof ForEachStatement)
                continue;
            if (s instanceof IfStatement && ((IfStatement) s).getElseStatementBlock() != null
                    && containsLoopExit(((IfStatement) s).getElseStatementBlock().getStatements()))
                return true;
            if (s instanceof TryCatchStatement && ((TryCatchStatement) s).getCatchStatementBlock() != null
                    && containsLoopExit(((TryCatchStatement) s).getCatchStatementBlock().getStatements()))
                return true;
            if (s instanceof StatementBlock && containsLoopExit(((StatementBlock) s).getStatements()))
                return true;
        }
        return false;
    }
}
