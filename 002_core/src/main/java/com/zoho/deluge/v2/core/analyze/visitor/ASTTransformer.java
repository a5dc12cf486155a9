/*
 * Defines the contract for rewriting a syntax tree one node at a time. An implementation supplies
 * the two abstract entry points, one for any expression and one for any statement, and may
 * override any of the per-kind hooks. Each hook, by default, hands back the very node it was
 * given. So a transformer only overrides the node kinds it rewrites and leaves every other node as
 * it was. The interface does not itself link the entry points to the hooks: an implementation of
 * transformExpression or transformStatement chooses which hook, if any, to call for a given node.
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

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expression hooks return DelugeExpression and statement hooks return DelugeStatement rather than
 * their own node type. An override may therefore replace a node with one of a different kind; for
 * example, transformBracketExpression may return any other DelugeExpression subtype in place of
 * the bracket node.
 */
public interface ASTTransformer {
    // Top-level
    DelugeExpression transformExpression(DelugeExpression expr);
    @Nullable DelugeStatement transformStatement(DelugeStatement stmt);

    // Expression transformations
    default DelugeExpression transformConstantExpression(ConstantExpression expr) { return expr; }
    /**
     * The default returns its argument, so when no override exists the result is the same instance
     * as the input (== holds). A caller can use a reference comparison to see whether anything was
     * replaced.
     */
    default DelugeExpression transformIdentifierExpression(IdentifierExpression expr) { return expr; }
    default DelugeExpression transformBinaryOperatorExpression(BinaryOperatorExpression expr) { return expr; }
    default DelugeExpression transformUnaryOperatorExpression(UnaryOperatorExpression expr) { return expr; }
    default DelugeExpression transformAndExpression(AndExpression expr) { return expr; }
    default DelugeExpression transformOrExpression(OrExpression expr) { return expr; }
    default DelugeExpression transformBracketExpression(BracketExpression expr) { return expr; }
    default DelugeExpression transformCollectionExpression(CollectionExpression expr) { return expr; }
    default DelugeExpression transformKeyValuePairExpression(KeyValuePairExpression expr) { return expr; }
    default DelugeExpression transformDotExpression(DotExpression expr) { return expr; }
    default DelugeExpression transformFunctionExpression(FunctionExpression expr) { return expr; }
    default DelugeExpression transformFetchExpression(FetchExpression expr) { return expr; }
    default DelugeExpression transformBoundryExpression(BoundryExpression expr) { return expr; }
    default DelugeExpression transformIndexAccessExpression(IndexAccessExpression expr) { return expr; }
    /**
     * This is the last of the fifteen expression hooks, and each one has a matching visit method
     * for the same node kind in ASTVisitor.
     */
    default DelugeExpression transformMemberAccessExpression(MemberAccessExpression expr) { return expr; }

    // Statement transformations
    default @Nullable DelugeStatement transformAssignmentStatement(AssignmentStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformIfStatement(IfStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformWhileStatement(WhileStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformDoWhileStatement(DoWhileStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformForEachStatement(ForEachStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformTryCatchStatement(TryCatchStatement stmt) { return stmt; }
    /**
     * The parameter is a StatementBlock but the result is any DelugeStatement. An override may
     * therefore swap a whole block for a single statement or, since the result is nullable, return
     * null in its place.
     */
    default @Nullable DelugeStatement transformStatementBlock(StatementBlock block) { return block; }
    default @Nullable DelugeStatement transformReturnStatement(ReturnStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformBreakStatement(BreakStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformContinueStatement(ContinueStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformFunctionCallStatement(FunctionCallStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformDebuggerStatement(DebuggerStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformInvokeUrlStatement(InvokeUrlStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformInsertStatement(InsertStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformUpdateStatement(UpdateStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformDeleteStatement(DeleteStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformSelectStatement(SelectStatement stmt) { return stmt; }
    /**
     * Chained assignment and chained delete have their own hooks, separate from
     * transformAssignmentStatement and transformDeleteStatement. A transformer that overrides only
     * the plain hook leaves the chained forms unchanged.
     */
    default @Nullable DelugeStatement transformChainedAssignmentStatement(ChainedAssignmentStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformChainedDeleteStatement(ChainedDeleteStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformThrowsStatement(ThrowsStatement stmt) { return stmt; }
    default @Nullable DelugeStatement transformFtpStatement(FtpStatement stmt) { return stmt; }
    /**
     * This is the last of the twenty-two statement hooks, which match the statement visits in
     * ASTVisitor one for one.
     */
    default @Nullable DelugeStatement transformSendMailStatement(SendMailStatement stmt) { return stmt; }

}
