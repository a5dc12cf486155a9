/*
 * Rewrites a Deluge syntax tree of expressions and statements, rebuilding only the paths that
 * actually change. Each transformX method first transforms a node's children through
 * transformExpression or transformStatement, which dispatch through the node's accept. It then
 * compares each result to the original child by reference. If every child comes back as the same
 * instance, the original node is returned; otherwise a new node is built from the new children
 * plus the original's range and other fields. A statement whose transform returns null is dropped
 * from the surrounding statement array.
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
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.DoWhileStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.FunctionCallStatement;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.statement.WhileStatement;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * With no methods overridden, every call returns its input, because all children come back
 * identical. Subclasses override only the node kinds they rewrite.
 */
public class AbstractASTTransformer implements ASTTransformer {

	@Override
	public DelugeExpression transformExpression(DelugeExpression expr) {
		// Dispatch goes through the node's accept with this transformer as argument.
		return expr.accept(this);
	}

	@Override
	public @Nullable DelugeStatement transformStatement(DelugeStatement stmt) {
		// The result may be null, which transformStatements treats as removing the statement.
		return stmt.accept(this);
	}

	/**
	 * Builds the new array lazily. While every statement transforms to itself, no list exists and
	 * the original array is returned, so callers detect "no change" with ==. Example: for [a, b,
	 * c] where b becomes null and c becomes c2, the list is created at index 1 holding [a], b is
	 * skipped, and c2 is added, giving [a, c2].
	 */
	protected DelugeStatement[] transformStatements(DelugeStatement[] statements){
		List<DelugeStatement> result = null;
		for (int i = 0; i < statements.length; i++) {
			DelugeStatement transformed = transformStatement(statements[i]);
			// Once a list exists, every later result is kept except null, which removes that
			// statement.
			if(result != null){
				if(transformed != null)
					result.add(transformed);
			} else if(transformed != statements[i]){
				// This is the first transformation, so create the list
				result = new ArrayList<>(statements.length);
				for (int j = 0; j < i; j++) {
					result.add(statements[j]);
				}
				if(transformed != null)
					result.add(transformed);
			}
		}
		// Returning the same array instance is the signal that parent statements compare against
		// to keep their own node.
		if(result == null)
			return statements;
		return result.toArray(new DelugeStatement[0]);
	}

	@Override
	public DelugeExpression transformConstantExpression(ConstantExpression expr) {
		return expr;
	}

	@Override
	public DelugeExpression transformIdentifierExpression(IdentifierExpression expr) {
		return expr;
	}

	@Override
	public DelugeExpression transformBinaryOperatorExpression(BinaryOperatorExpression expr) {
		DelugeExpression newLhs = transformExpression(expr.getLhs());
		DelugeExpression newRhs = transformExpression(expr.getRhs());
		
		if (newLhs == expr.getLhs() && newRhs == expr.getRhs()) {
			return expr;
		}
		// Operator and range are copied from the original; only the operands are replaced.
		return new BinaryOperatorExpression(expr.getOperator(), newLhs, newRhs, expr.getRange());
	}

	@Override
	public DelugeExpression transformUnaryOperatorExpression(UnaryOperatorExpression expr) {
		DelugeExpression newChild = transformExpression(expr.getExpr());
		
		if (newChild == expr.getExpr()) {
			return expr;
		}
		return new UnaryOperatorExpression(expr.getOperator(), newChild, expr.getRange());
	}

	@Override
	public DelugeExpression transformAndExpression(AndExpression expr) {
		DelugeExpression newLhs = transformExpression(expr.getLhs());
		DelugeExpression newRhs = transformExpression(expr.getRhs());
		
		if (newLhs == expr.getLhs() && newRhs == expr.getRhs()) {
			return expr;
		}
		return new AndExpression(expr.getOperator(), newLhs, newRhs, expr.getRange());
	}

	@Override
	public DelugeExpression transformOrExpression(OrExpression expr) {
		DelugeExpression newLhs = transformExpression(expr.getLhs());
		DelugeExpression newRhs = transformExpression(expr.getRhs());
		
		if (newLhs == expr.getLhs() && newRhs == expr.getRhs()) {
			return expr;
		}
		return new OrExpression(expr.getOperator(), newLhs, newRhs, expr.getRange());
	}

	@Override
	public DelugeExpression transformBracketExpression(BracketExpression expr) {
		DelugeExpression newInner = transformExpression(expr.getInnerExpression());
		
		if (newInner == expr.getInnerExpression()) {
			return expr;
		}
		return new BracketExpression(newInner, expr.getRange());
	}

	@Override
	public DelugeExpression transformCollectionExpression(CollectionExpression expr) {
		DelugeExpression[] elements = expr.getValueExpressions();
		
		// Uses the same copy-on-write scheme as transformStatements, but with a fixed-size array,
		// so elements are never removed and a null result would be stored as a null element.
		DelugeExpression[] newElements =  null;
		for (int i = 0; i < elements.length; i++) {
			// looping the expressions
			DelugeExpression transformed = transformExpression(elements[i]);
			if (newElements != null) {
				// After the first change, every later slot is filled, whether or not that element
				// changed.
				newElements[i] = transformed;
			} else if (transformed != elements[i]) {
				// This is the first transformation, so create the array
				newElements = new DelugeExpression[elements.length];
				// Copy all the elements before the current one
				System.arraycopy(elements, 0, newElements, 0, i);
				newElements[i] = transformed;
			}
		}
		if(newElements == null) {
			return expr;
		} else
			return new CollectionExpression(newElements, expr.getRange());
	}

	@Override
	public DelugeExpression transformKeyValuePairExpression(KeyValuePairExpression expr) {
		DelugeExpression newKey = transformExpression(expr.getKeyExpr());
		DelugeExpression newValue = transformExpression(expr.getValueExpr());
		
		if (newKey == expr.getKeyExpr() && newValue == expr.getValueExpr()) {
			return expr;
		}
		return new KeyValuePairExpression(newKey, newValue, expr.getRange());
	}

	@Override
	public DelugeExpression transformDotExpression(DotExpression expr) {
		DelugeExpression newLhs = transformExpression(expr.getLHSExpression());
		
		if (newLhs == expr.getLHSExpression()) {
			return expr;
		}
		// Only the left side is transformed; the fetch column name is carried over unchanged.
		return new DotExpression(newLhs, expr.getFetchColumnName(), expr.getRange());
	}

	@Override
	public DelugeExpression transformFunctionExpression(FunctionExpression expr) {
		DelugeExpression[] args = expr.getArguments();
		DelugeExpression[] newArgs = null;
		for (int i = 0; i < args.length; i++) {
			DelugeExpression transformed = transformExpression(args[i]);
			if (newArgs != null) {
				newArgs[i] = transformed;
			} else if (transformed != args[i]) {
				newArgs = new DelugeExpression[args.length];
				// Copy all the elements before the current one
				System.arraycopy(args, 0, newArgs, 0, i);
				newArgs[i] = transformed;
			}
		}
		if(newArgs == null)
			return expr;
		else {
			// A rebuilt call keeps the applied flag, package, name and identifier range. It also
			// separately copies the function identifier and the no-return marker, which are not
			// passed to the constructor.
			FunctionExpression newExpr = new FunctionExpression(expr.isAppliedFunction(), expr.getPackageName(),
					expr.getFunctionName(), newArgs, expr.getFunctionIdentifierRange(), expr.getRange());
			if(expr.getFunctionIdentifier() != null) {
				newExpr.setFunctionIdentifier(expr.getFunctionIdentifier());
			}
			if(!expr.hasReturn()) {
				newExpr.setNoReturn();
			}
			return newExpr;
		}
	}

	@Override
	public DelugeExpression transformFetchExpression(FetchExpression expr) {
		// Returned without looking inside, so no expression nested in a fetch is transformed by
		// default.
		return expr;
	}

	@Override
	public DelugeExpression transformBoundryExpression(BoundryExpression expr) {
		return expr;
	}

	@Override
	public DelugeExpression transformIndexAccessExpression(IndexAccessExpression expr) {
		DelugeExpression newCollection = transformExpression(expr.getCollectionExpression());
		DelugeExpression newIndex = transformExpression(expr.getIndexExpression());
		
		if (newCollection == expr.getCollectionExpression() && newIndex == expr.getIndexExpression()) {
			return expr;
		}
		return new IndexAccessExpression(newCollection, newIndex, expr.getRange());
	}

	@Override
	public DelugeExpression transformMemberAccessExpression(MemberAccessExpression expr) {
		DelugeExpression newBase = transformExpression(expr.getBaseExpression());
		
		if (newBase == expr.getBaseExpression()) {
			return expr;
		}
		return new MemberAccessExpression(newBase, expr.getMemberName(), expr.getRange());
	}

	// Statements

	@Override
	public @Nullable DelugeStatement transformStatementBlock(StatementBlock block) {
		// The block is rebuilt only when transformStatements returned a new array; the isFirstTime
		// flag and range carry over.
		DelugeStatement[] newStmts = transformStatements(block.getStatements());
		
		if (newStmts == block.getStatements()) {
			return block;
		}
		return new StatementBlock(newStmts, block.isFirstTime(), block.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformAssignmentStatement(AssignmentStatement stmt) {
		DelugeExpression newExpr = transformExpression(stmt.getExpression());
		if(newExpr == stmt.getExpression()) {
			return stmt;
		}
		// The variable path is kept; only the right-hand expression is transformed.
		return new AssignmentStatement(stmt.getVariablePath(), newExpr, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformIfStatement(IfStatement stmt) {
		DelugeExpression newCondition = transformExpression(stmt.getConditionExpression());

		DelugeStatement[] newBody = transformStatements(stmt.getStatements());

		StatementBlock newElse = null;
		if (stmt.getElseStatementBlock() != null) {
			// The cast requires any override of transformStatementBlock to return a StatementBlock
			// or null. A null result leaves the rebuilt if statement without an else.
			newElse = (StatementBlock) transformStatement(stmt.getElseStatementBlock());
		}

		// Comparing newElse with the original also covers the case with no else: both null counts
		// as unchanged.
		if (newCondition == stmt.getConditionExpression() && newBody == stmt.getStatements() && newElse == stmt.getElseStatementBlock()) {
			return stmt;
		}
		return new IfStatement(newCondition, newBody, newElse, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformWhileStatement(WhileStatement stmt) {
		DelugeExpression newCondition = transformExpression(stmt.getConditionExpression());
		DelugeStatement[] newBody = transformStatements(stmt.getStatements());

		if (newCondition == stmt.getConditionExpression() && newBody == stmt.getStatements()) {
			return stmt;
		}
		return new WhileStatement(newCondition, newBody, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformDoWhileStatement(DoWhileStatement stmt) {
		// The body is transformed before the condition, the reverse of the while case.
		DelugeStatement[] newBody = transformStatements(stmt.getStatements());
		DelugeExpression newCondition = transformExpression(stmt.getConditionExpression());

		if (newBody == stmt.getStatements() && newCondition == stmt.getConditionExpression()) {
			return stmt;
		}
		return new DoWhileStatement(newCondition, newBody, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformForEachStatement(ForEachStatement stmt) {
		DelugeExpression newIter = transformExpression(stmt.getIterationExpression());
		DelugeStatement[] newBody = transformStatements(stmt.getStatements());

		if (newIter == stmt.getIterationExpression() && newBody == stmt.getStatements()) {
			return stmt;
		}
		return new ForEachStatement(stmt.getVariableName(), newIter, newBody, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformTryCatchStatement(TryCatchStatement stmt) {
		DelugeStatement[] newTryBody = transformStatements(stmt.getStatements());
		// The catch block is transformed with no null check, so it must be present. A result that
		// is not a StatementBlock fails the cast.
		StatementBlock newCatch = (StatementBlock) transformStatement(stmt.getCatchStatementBlock());

		if (newTryBody == stmt.getStatements()
				&& newCatch == stmt.getCatchStatementBlock()) {
			return stmt;
		}
		// A catch block transformed to null is replaced by an empty block that reuses the old
		// catch range, so the rebuilt try-catch never receives null.
		if(newCatch == null) {
			newCatch = new StatementBlock(new DelugeStatement[0], false, stmt.getCatchStatementBlock().getRange());
		}
		return new TryCatchStatement(newTryBody, newCatch, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformReturnStatement(ReturnStatement stmt) {
		// A bare return has nothing to transform.
		if(stmt.getReturnExpression() == null) {
			return stmt;
		}
		DelugeExpression newExpr = transformExpression(stmt.getReturnExpression());
		if(newExpr == stmt.getReturnExpression()) {
			return stmt;
		}
		return new ReturnStatement(newExpr, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformBreakStatement(BreakStatement stmt) {
		return stmt;
	}

	@Override
	public @Nullable DelugeStatement transformContinueStatement(ContinueStatement stmt) {
		return stmt;
	}

	@Override
	public @Nullable DelugeStatement transformFunctionCallStatement(FunctionCallStatement stmt) {
		
		DelugeExpression newExpr = transformExpression(stmt.getValueExpression());
		if(newExpr == stmt.getValueExpression()) {
			return stmt;
		}
		// The cast requires the transformed value of a call statement to still be a
		// FunctionExpression; any other expression type throws ClassCastException here.
		return new FunctionCallStatement((FunctionExpression) newExpr, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformDebuggerStatement(DebuggerStatement stmt) {
		DelugeExpression newExpr = transformExpression(stmt.getValueExpression());
		if(newExpr == stmt.getValueExpression()) {
			return stmt;
		}
		return new DebuggerStatement(newExpr, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformChainedAssignmentStatement(ChainedAssignmentStatement stmt) {
		// Steps mix expression and non-expression objects. Only expression steps are transformed;
		// the others keep their position, e.g. steps [x, e1, y] with e1 becoming e2 give [x, e2,
		// y].
		Object[] steps = stmt.getSteps();
		Object[] newSteps = null;
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof DelugeExpression) {
				DelugeExpression transformed = transformExpression((DelugeExpression) steps[i]);
				if (newSteps != null) {
					newSteps[i] = transformed;
				} else if (transformed != steps[i]) {
					// The first change clones the step array, which already holds every earlier
					// step and all later non-expression steps; slot i is then overwritten.
					newSteps = steps.clone();
					newSteps[i] = transformed;
				}
			} else {
				if (newSteps != null) {
					newSteps[i] = steps[i];
				}
			}
		}
		// The assigned value is transformed after the steps. A change in either one triggers a
		// rebuild with the same base name and range.
		DelugeExpression newValue = transformExpression(stmt.getValueExpression());
		if (newSteps == null && newValue == stmt.getValueExpression()) {
			return stmt;
		}
		return new ChainedAssignmentStatement(stmt.getBaseName(),
				newSteps != null ? newSteps : steps, newValue, stmt.getRange());
	}

	@Override
	public @Nullable DelugeStatement transformChainedDeleteStatement(ChainedDeleteStatement stmt) {
		Object[] steps = stmt.getSteps();
		Object[] newSteps = null;
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof DelugeExpression) {
				DelugeExpression transformed = transformExpression((DelugeExpression) steps[i]);
				if (newSteps != null) {
					newSteps[i] = transformed;
				} else if (transformed != steps[i]) {
					newSteps = steps.clone();
					newSteps[i] = transformed;
				}
			} else {
				if (newSteps != null) {
					newSteps[i] = steps[i];
				}
			}
		}
		// Unlike chained assignment there is no value expression, so only a change in the steps
		// leads to a new statement.
		if (newSteps == null) {
			return stmt;
		}
		return new ChainedDeleteStatement(stmt.getBaseName(), newSteps, stmt.getRange());
	}
}
