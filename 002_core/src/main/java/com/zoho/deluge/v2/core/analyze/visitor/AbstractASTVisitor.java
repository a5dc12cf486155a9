/*
 * Walks a Deluge syntax tree depth-first for its side effects, returning nothing. visitExpression
 * and visitStatement dispatch through each node's accept. Each default visitX method then calls
 * them on the node's child expressions and statements, left to right, with a do-while body visited
 * before its condition. A subclass that overrides one node type and calls super keeps the walk
 * going below that node. Insert, update, delete and select statements are not entered, so nothing
 * inside them is reached. Null children are skipped only where checked: the else block, the return
 * value and the invoke-url parts.
 */
package com.zoho.deluge.v2.core.analyze.visitor;

import com.zoho.deluge.v2.core.expression.AndExpression;
import com.zoho.deluge.v2.core.expression.BinaryOperatorExpression;
import com.zoho.deluge.v2.core.expression.BoundryExpression;
import com.zoho.deluge.v2.core.expression.BracketExpression;
import com.zoho.deluge.v2.core.expression.CollectionExpression;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.DotExpression;
import com.zoho.deluge.v2.core.expression.FetchExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.expression.IndexAccessExpression;
import com.zoho.deluge.v2.core.expression.KeyValuePairExpression;
import com.zoho.deluge.v2.core.expression.MemberAccessExpression;
import com.zoho.deluge.v2.core.expression.OrExpression;
import com.zoho.deluge.v2.core.expression.UnaryOperatorExpression;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.BreakStatement;
import com.zoho.deluge.v2.core.statement.ChainedAssignmentStatement;
import com.zoho.deluge.v2.core.statement.ChainedDeleteStatement;
import com.zoho.deluge.v2.core.statement.ContinueStatement;
import com.zoho.deluge.v2.core.statement.DebuggerStatement;
import com.zoho.deluge.v2.core.statement.DeleteStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.DoWhileStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.FunctionCallStatement;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.InsertStatement;
import com.zoho.deluge.v2.core.statement.InvokeUrlStatement;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.SelectStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.statement.UpdateStatement;
import com.zoho.deluge.v2.core.statement.WhileStatement;

/**
 * AbstractASTVisitor provides default implementations of the visitor methods.
 * Each default implementation performs the necessary recursive calls to process child nodes.
 * Subclasses can override individual methods to add custom logic.
 */
public class AbstractASTVisitor implements ASTVisitor {

    @Override
    public void visitExpression(DelugeExpression expr) {
        // Dispatch goes through the node's accept with this visitor as argument.
        expr.accept(this);
    }

    @Override
    public void visitStatement(DelugeStatement stmt) {
        stmt.accept(this);
    }

    @Override
    public void visitConstantExpression(ConstantExpression expr) {
        // Leaf node - Nothing to visit further
    }

    @Override
    public void visitIdentifierExpression(IdentifierExpression expr) {
        // Leaf node - Nothing to visit further
    }

    @Override
    public void visitBinaryOperatorExpression(BinaryOperatorExpression expr) {
        // The left operand's whole subtree is walked before the right operand is reached.
        visitExpression(expr.getLhs());
        visitExpression(expr.getRhs());
    }

    @Override
    public void visitUnaryOperatorExpression(UnaryOperatorExpression expr) {
        visitExpression(expr.getExpr());
    }

    @Override
    public void visitAndExpression(AndExpression expr) {
        visitExpression(expr.getLhs());
        visitExpression(expr.getRhs());
    }

    @Override
    public void visitOrExpression(OrExpression expr) {
        visitExpression(expr.getLhs());
        visitExpression(expr.getRhs());
    }

    @Override
    public void visitBracketExpression(BracketExpression expr) {
        visitExpression(expr.getInnerExpression());
    }

    @Override
    public void visitCollectionExpression(CollectionExpression expr) {
        // Elements are visited in array order; an empty collection visits nothing.
        for (DelugeExpression element : expr.getValueExpressions()) {
            visitExpression(element);
        }
    }

    @Override
    public void visitKeyValuePairExpression(KeyValuePairExpression expr) {
        visitExpression(expr.getKeyExpr());
        visitExpression(expr.getValueExpr());
    }

    @Override
    public void visitDotExpression(DotExpression expr) {
        // Only the left-hand side is walked; the fetch column name is not visited.
        visitExpression(expr.getLHSExpression());
    }

    @Override
    public void visitFunctionExpression(FunctionExpression expr) {
        // Only the arguments are walked; the function name, package and identifier are not
        // visited.
        for (DelugeExpression arg : expr.getArguments()) {
            visitExpression(arg);
        }
    }

    @Override
    public void visitFetchExpression(FetchExpression expr) {
        // Leaf node - Nothing to visit further
    }

    @Override
    public void visitBoundryExpression(BoundryExpression expr) {
        // Leaf node - Nothing to visit further
    }

    @Override
    public void visitIndexAccessExpression(IndexAccessExpression expr) {
        visitExpression(expr.getCollectionExpression());
        visitExpression(expr.getIndexExpression());
    }

    @Override
    public void visitMemberAccessExpression(MemberAccessExpression expr) {
        visitExpression(expr.getBaseExpression());
    }

    @Override
    public void visitStatementBlock(StatementBlock block) {
        for (DelugeStatement stmt : block.getStatements()) {
            visitStatement(stmt);
        }
    }

    @Override
    public void visitAssignmentStatement(AssignmentStatement stmt) {
        // Only the assigned expression is visited; the variable path on the left is not.
        visitExpression(stmt.getExpression());
    }

    @Override
    public void visitIfStatement(IfStatement stmt) {
        visitExpression(stmt.getConditionExpression());
        // The if body is an array whose statements are visited one by one with no enclosing block
        // node. The else part is dispatched as a whole StatementBlock node.
        for (DelugeStatement s : stmt.getStatements()) {
            visitStatement(s);
        }
        if (stmt.getElseStatementBlock() != null) {
            visitStatement(stmt.getElseStatementBlock());
        }
    }

    @Override
    public void visitWhileStatement(WhileStatement stmt) {
        visitExpression(stmt.getConditionExpression());
        for (DelugeStatement s : stmt.getStatements()) {
            visitStatement(s);
        }
    }

    @Override
    public void visitDoWhileStatement(DoWhileStatement stmt) {
        // The body is visited first and the condition after it, the reverse of the while case.
        for (DelugeStatement s : stmt.getStatements()) {
            visitStatement(s);
        }
        visitExpression(stmt.getConditionExpression());
    }

    @Override
    public void visitForEachStatement(ForEachStatement stmt) {
        // The iteration expression is visited once, before the body; the loop variable name is not
        // visited.
        visitExpression(stmt.getIterationExpression());
        for (DelugeStatement s : stmt.getStatements()) {
            visitStatement(s);
        }
    }

    @Override
    public void visitTryCatchStatement(TryCatchStatement stmt) {
        for (DelugeStatement s : stmt.getStatements()) {
            visitStatement(s);
        }
        // Visited without a null check, so the catch block must be present; a null here throws
        // NullPointerException when visitStatement calls accept.
        visitStatement(stmt.getCatchStatementBlock());
    }

    @Override
    public void visitReturnStatement(ReturnStatement stmt) {
        // A bare return has no expression to visit.
        if (stmt.getReturnExpression() != null) {
            visitExpression(stmt.getReturnExpression());
        }
    }

    @Override
    public void visitBreakStatement(BreakStatement stmt) {
        // No children
    }

    @Override
    public void visitContinueStatement(ContinueStatement stmt) {
        // No children
    }

    @Override
    public void visitFunctionCallStatement(FunctionCallStatement stmt) {
        visitExpression(stmt.getValueExpression());
    }

    @Override
    public void visitDebuggerStatement(DebuggerStatement stmt) {
        visitExpression(stmt.getValueExpression());
    }

    @Override
    public void visitInvokeUrlStatement(InvokeUrlStatement stmt) {
        // Each part is optional. Those present are visited in the order url, parameters, headers,
        // body.
        if (stmt.getUrlExpression() != null) {
            visitExpression(stmt.getUrlExpression());
        }
        if (stmt.getParametersExpression() != null) {
            visitExpression(stmt.getParametersExpression());
        }
        if (stmt.getHeadersExpression() != null) {
            visitExpression(stmt.getHeadersExpression());
        }
        if (stmt.getBodyExpression() != null) {
            visitExpression(stmt.getBodyExpression());
        }
    }

    @Override
    public void visitInsertStatement(InsertStatement stmt) {
        // Children are not visited
    }

    @Override
    public void visitUpdateStatement(UpdateStatement stmt) {
        // Children are not visited
    }

    @Override
    public void visitDeleteStatement(DeleteStatement stmt) {
        // Children are not visited
    }

    @Override
    public void visitSelectStatement(SelectStatement stmt) {
        // Children are not visited
    }

    @Override
    public void visitChainedAssignmentStatement(ChainedAssignmentStatement stmt) {
        // Steps can be non-expression objects. Only expression steps are visited, in array order,
        // and the assigned value is visited last.
        for (Object step : stmt.getSteps()) {
            if (step instanceof DelugeExpression) {
                visitExpression((DelugeExpression) step);
            }
        }
        visitExpression(stmt.getValueExpression());
    }

    @Override
    public void visitChainedDeleteStatement(ChainedDeleteStatement stmt) {
        // Uses the same step walk as chained assignment, with no value expression afterwards.
        for (Object step : stmt.getSteps()) {
            if (step instanceof DelugeExpression) {
                visitExpression((DelugeExpression) step);
            }
        }
    }
}
