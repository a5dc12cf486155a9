/*
 * Walks a statement tree once and fills a fresh AnalysisContext with read counts, assignments,
 * accessing blocks, scope links and dead stores. Each visited block pushes itself onto a scope
 * stack and pushes a fresh read-name set. Reads inside the block are recorded against the top
 * block and the top set, and on exit that set is merged into the enclosing one. A single flag
 * records whether the right side being visited holds a member access, an index access, a fetch, or
 * a call not known to be immutable. After the walk, analyze derives the block-local variables from
 * the gathered links.
 */
package com.zoho.deluge.v2.core.analyze.pass;

import com.zoho.deluge.v2.core.analyze.context.AnalysisContext;
import com.zoho.deluge.v2.core.analyze.context.VariableInfo;
import com.zoho.deluge.v2.core.analyze.visitor.AbstractASTVisitor;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.expression.DotExpression;
import com.zoho.deluge.v2.core.expression.FetchExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.expression.IndexAccessExpression;
import com.zoho.deluge.v2.core.expression.MemberAccessExpression;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.ChainedAssignmentStatement;
import com.zoho.deluge.v2.core.statement.ChainedDeleteStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.DoWhileStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.statement.WhileStatement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CombinedAnalysisPass extends AbstractASTVisitor {

    private final AnalysisContext context;
    private final FunctionEngineManager functionEngineManager;
    /**
     * Holds the innermost block on top. The try statement is pushed a second time while its catch
     * block is visited, so the dead-store check can see it.
     */
    private final Deque<StatementBlock> scopeStack;
    /**
     * Holds one read-name set per open block. A name is removed when it is assigned again, so each
     * set holds the names read since their last assignment in that block.
     */
    private final Deque<Set<String>> deadStoreReadStack;
    /**
     * Reset at the start of each assignment or chained statement, then set by the visitors of
     * effectful expressions inside it.
     */
    private boolean currentExprHasSideEffects;

    public CombinedAnalysisPass(EngineSet engineSet) {
        this.context = new AnalysisContext();
        this.scopeStack = new ArrayDeque<>();
        this.deadStoreReadStack = new ArrayDeque<>();
        this.functionEngineManager = engineSet.getExpressionEngine().getFunctionEngineManager();
    }

    public AnalysisContext analyze(StatementBlock block) {
        analyzeBlock(block);
        // Must run after the walk, because it needs every scope link and accessing block.
        context.computeBlockLocalVariables(block);
        return context;
    }

    private void analyzeBlock(StatementBlock block) {
        // The parent is read before the push, so the first block analyzed becomes the root and has
        // no parent.
        StatementBlock parent = scopeStack.peek();
        context.setScopeParent(block, parent);
        scopeStack.push(block);

        // Holds the latest plain assignment per name among this block's direct statements only.
        Map<String, AssignmentStatement> lastAssign = new HashMap<>();
        Set<String> readVars = new HashSet<>();
        deadStoreReadStack.push(readVars);

        for (DelugeStatement stmt : block.getStatements()) {
            visitStatement(stmt);

            if (stmt instanceof AssignmentStatement) {
                AssignmentStatement assign = (AssignmentStatement) stmt;
                if (assign.getVariablePath().length == 1) {
                    String varName = assign.getVariablePath()[0];
                    AssignmentStatement prev = lastAssign.get(varName);
                    // An earlier plain assignment is dead only when nothing read the name between
                    // it and this one, and not inside a try, whose catch may read it. The last
                    // assignment in a block is never marked here.
                    if (prev != null && !readVars.contains(varName)
                            && scopeStack.stream().noneMatch(TryCatchStatement.class::isInstance)) {
                        context.markDeadStore(prev);
                    }
                    lastAssign.put(varName, assign);
                    readVars.remove(varName);
                }
            } else if (stmt instanceof StatementBlock) {
                // After any nested block statement, pending assignments are dropped. So in x = 1;
                // if (c) {...} x = 2, the first store is never marked dead.
                lastAssign.clear();
            }
        }

        deadStoreReadStack.pop();
        // Names read in this block count as reads in the enclosing block, so an outer store
        // followed by a read in a nested block is not marked dead.
        if (!deadStoreReadStack.isEmpty()) {
            deadStoreReadStack.peek().addAll(readVars);
        }
        scopeStack.pop();
    }

    @Override
    public void visitIdentifierExpression(IdentifierExpression expr) {
        // Only the first path segment is counted, so reading a.b counts as a read of a.
        String varName = expr.getVariableName()[0];
        VariableInfo info = context.getOrCreateVariableInfo(varName);
        info.incrementReadCount();
        StatementBlock currentScope = scopeStack.peek();
        if (currentScope != null) {
            info.addAccessingBlock(currentScope);
        }
        deadStoreReadStack.peek().add(varName);
    }

    @Override
    public void visitAssignmentStatement(AssignmentStatement stmt) {
        currentExprHasSideEffects = false;
        // The right side is visited first, so its reads land in the read set before analyzeBlock
        // checks this assignment.
        visitExpression(stmt.getExpression());
        String varName = stmt.getVariablePath()[0];
        VariableInfo info = context.getOrCreateVariableInfo(varName);
        // A path assignment such as m.k = v changes the existing value of m. It therefore counts
        // as a read and marks m's assignments as ones to keep.
        if (stmt.getVariablePath().length > 1) {
            info.incrementReadCount();
            info.markSideEffectAssignment();
            StatementBlock currentScope = scopeStack.peek();
            if (currentScope != null) {
                info.addAccessingBlock(currentScope);
            }
            deadStoreReadStack.peek().add(varName);
        } else {
            info.addAssignment(stmt);
            StatementBlock currentScope = scopeStack.peek();
            if (currentScope != null) {
                // The defining scope is kept only for the first plain assignment of the name that
                // is seen.
                context.setVariableDefiningScope(varName, currentScope);
                info.addAccessingBlock(currentScope);
            }
            // An effectful right side, such as a fetch or a mutable function call, keeps the
            // assignment even when the name is never read.
            if (currentExprHasSideEffects) {
                info.markSideEffectAssignment();
            }
        }
    }

    @Override
    public void visitDotExpression(DotExpression expr) {
        currentExprHasSideEffects = true;
        super.visitDotExpression(expr);
    }

    @Override
    public void visitFetchExpression(FetchExpression expr) {
        currentExprHasSideEffects = true;
        super.visitFetchExpression(expr);
    }

    @Override
    public void visitFunctionExpression(FunctionExpression expr) {
        FunctionDetail detail = functionEngineManager.getFunctionDetails(expr);
        // A call counts as effectful when the engine has no details for it or reports it as
        // mutable.
        if (detail == null || detail.isMutable()) {
            currentExprHasSideEffects = true;
        }
        super.visitFunctionExpression(expr);
    }

    @Override
    public void visitChainedAssignmentStatement(ChainedAssignmentStatement stmt) {
        currentExprHasSideEffects = false;
        super.visitChainedAssignmentStatement(stmt);
        // The base of a chained statement is both read and modified, so it counts as a read in the
        // current block.
        String baseName = stmt.getBaseName();
        VariableInfo info = context.getOrCreateVariableInfo(baseName);
        info.incrementReadCount();
        StatementBlock currentScope = scopeStack.peek();
        if (currentScope != null) {
            info.addAccessingBlock(currentScope);
        }
        deadStoreReadStack.peek().add(baseName);
    }

    @Override
    public void visitChainedDeleteStatement(ChainedDeleteStatement stmt) {
        currentExprHasSideEffects = false;
        super.visitChainedDeleteStatement(stmt);
        String baseName = stmt.getBaseName();
        VariableInfo info = context.getOrCreateVariableInfo(baseName);
        info.incrementReadCount();
        StatementBlock currentScope = scopeStack.peek();
        if (currentScope != null) {
            info.addAccessingBlock(currentScope);
        }
        deadStoreReadStack.peek().add(baseName);
    }

    @Override
    public void visitIndexAccessExpression(IndexAccessExpression expr) {
        // Index access and member access count as effectful without looking at their target.
        currentExprHasSideEffects = true;
        super.visitIndexAccessExpression(expr);
    }

    @Override
    public void visitMemberAccessExpression(MemberAccessExpression expr) {
        currentExprHasSideEffects = true;
        super.visitMemberAccessExpression(expr);
    }

    @Override
    public void visitStatementBlock(StatementBlock block) {
        analyzeBlock(block);
    }

    @Override
    public void visitIfStatement(IfStatement stmt) {
        // The condition is visited in the enclosing scope. The else branch is then analyzed as a
        // separate nested block.
        visitExpression(stmt.getConditionExpression());
        analyzeBlock(stmt);
        if (stmt.getElseStatementBlock() != null) {
            visitStatement(stmt.getElseStatementBlock());
        }
    }

    @Override
    public void visitWhileStatement(WhileStatement stmt) {
        visitExpression(stmt.getConditionExpression());
        analyzeBlock(stmt);
    }

    @Override
    public void visitDoWhileStatement(DoWhileStatement stmt) {
        // The body is analyzed before the condition, so the condition's reads go into the
        // enclosing block's read set.
        analyzeBlock(stmt);
        visitExpression(stmt.getConditionExpression());
    }

    @Override
    public void visitForEachStatement(ForEachStatement stmt) {
        visitExpression(stmt.getIterationExpression());
        // The loop variable is given a value on every iteration, so it is marked as externally
        // assigned and defined by the loop statement itself.
        VariableInfo loopVarInfo = context.getOrCreateVariableInfo(stmt.getVariableName());
        loopVarInfo.markSideEffectAssignment();
        context.setVariableDefiningScope(stmt.getVariableName(), stmt);
        loopVarInfo.addAccessingBlock(stmt);
        analyzeBlock(stmt);
    }

    @Override
    public void visitTryCatchStatement(TryCatchStatement stmt) {
        // The try body is analyzed as its own block. The try is then pushed again, so the catch
        // block's parent is the try and no store inside the catch is ever marked dead.
        analyzeBlock(stmt);
        scopeStack.push(stmt);
        analyzeBlock(stmt.getCatchStatementBlock());
        scopeStack.pop();
    }
}
