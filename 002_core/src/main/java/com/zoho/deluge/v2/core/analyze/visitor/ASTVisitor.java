/*
 * Defines a read-only walk over a syntax tree. An implementation supplies visitExpression and
 * visitStatement as entry points and overrides whichever per-kind hooks it needs; all hooks
 * default to doing nothing. Every hook returns void, so whatever a visitor gathers, such as counts
 * or collected names, must be kept in the implementing object's own fields. The hooks cover the
 * same node kinds as ASTTransformer, which returns replacement nodes instead of only reading them.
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
import com.zoho.deluge.v2.core.statement.FtpStatement;
import com.zoho.deluge.v2.core.statement.FunctionCallStatement;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.InsertStatement;
import com.zoho.deluge.v2.core.statement.InvokeUrlStatement;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.SelectStatement;
import com.zoho.deluge.v2.core.statement.SendMailStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.ThrowsStatement;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.statement.UpdateStatement;
import com.zoho.deluge.v2.core.statement.WhileStatement;

/**
 * No method here returns a value, so this interface offers no way to replace or drop a node; that
 * needs an ASTTransformer. Whether child nodes are reached depends on how the two entry points are
 * implemented, since no default hook descends into anything.
 */
public interface ASTVisitor {
    /**
     * The implementation decides which per-kind hook handles a given expression. None of the
     * default hooks call back into this method.
     */
    void visitExpression(DelugeExpression expr);
    void visitStatement(DelugeStatement stmt);

    // Expression visits
    default void visitConstantExpression(ConstantExpression expr) {}
    default void visitIdentifierExpression(IdentifierExpression expr) {}
    /**
     * With an empty default, a visitor that overrides only visitIdentifierExpression, for
     * instance, does nothing for binary operator nodes. It still reaches identifiers beneath them
     * only if visitExpression itself walks down to those nodes.
     */
    default void visitBinaryOperatorExpression(BinaryOperatorExpression expr) {}
    default void visitUnaryOperatorExpression(UnaryOperatorExpression expr) {}
    default void visitAndExpression(AndExpression expr) {}
    default void visitOrExpression(OrExpression expr) {};
    default void visitBracketExpression(BracketExpression expr) {}
    default void visitCollectionExpression(CollectionExpression expr) {};
    default void visitKeyValuePairExpression(KeyValuePairExpression expr) {}
    default void visitDotExpression(DotExpression expr) {}
    default void visitFunctionExpression(FunctionExpression expr) {}
    default void visitFetchExpression(FetchExpression expr) {}
    default void visitBoundryExpression(BoundryExpression expr) {}
    default void visitIndexAccessExpression(IndexAccessExpression expr) {}
    default void visitMemberAccessExpression(MemberAccessExpression expr) {}

    // Statement visits
    default void visitAssignmentStatement(AssignmentStatement stmt) {}
    default void visitIfStatement(IfStatement stmt) {}
    default void visitWhileStatement(WhileStatement stmt) {}
    default void visitDoWhileStatement(DoWhileStatement stmt) {}
    default void visitForEachStatement(ForEachStatement stmt) {}
    default void visitTryCatchStatement(TryCatchStatement stmt) {}
    /**
     * The hook receives the block as a whole, and the empty default does not visit the statements
     * inside it. Reaching those statements is left to the implementation.
     */
    default void visitStatementBlock(StatementBlock block) {}
    default void visitReturnStatement(ReturnStatement stmt) {}
    default void visitBreakStatement(BreakStatement stmt) {}
    default void visitContinueStatement(ContinueStatement stmt) {}
    default void visitFunctionCallStatement(FunctionCallStatement stmt) {}
    default void visitDebuggerStatement(DebuggerStatement stmt) {}
    default void visitInvokeUrlStatement(InvokeUrlStatement stmt) {}
    default void visitInsertStatement(InsertStatement stmt) {}
    default void visitUpdateStatement(UpdateStatement stmt) {}
    default void visitDeleteStatement(DeleteStatement stmt) {}
    default void visitSelectStatement(SelectStatement stmt) {}
    /**
     * Chained assignment and chained delete have hooks separate from visitAssignmentStatement and
     * visitDeleteStatement. A visitor that must see both forms has to override the plain hook and
     * the chained hook.
     */
    default void visitChainedAssignmentStatement(ChainedAssignmentStatement stmt) {}
    default void visitChainedDeleteStatement(ChainedDeleteStatement stmt) {}
    default void visitThrowsStatement(ThrowsStatement stmt) {}
    default void visitFtpStatement(FtpStatement stmt) {}
    default void visitSendMailStatement(SendMailStatement stmt) {}
}
