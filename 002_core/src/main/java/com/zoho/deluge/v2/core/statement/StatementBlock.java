/*
 * Runs a fixed array of child statements in order, counting usage for the block and for each
 * statement, and removes variables from the expression engine in two places. Some are removed
 * mid-block, after a given statement index, per a cleanup map; the rest are removed at block exit
 * from localVariableList. Both variable lists are supplied through setters before execution.
 * Validation only walks the children and records whether one of them is directly a
 * ReturnStatement.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Represents a block of statements enclosed in curly braces in Deluge.
 * 
 * This class executes a sequence of statements within a block and removes the
 * block's local variables once execution of the block ends.
 */
@DefaultQualifier(NonNull.class)
public class StatementBlock implements DelugeStatement {
	protected final DelugeStatement[] statements;
	protected boolean isFirstTime;
	/**
	 * Stays false until validateExpression runs, and only direct children count, so a return
	 * inside a nested block does not set it.
	 */
	protected boolean isReturnExists;
	protected Range range;
	/**
	 * Empty by default, in which case block exit removes nothing and does not set the memory flag.
	 */
	protected List<String> localVariableList = new ArrayList<>();
	private @Nullable Map<Integer, List<String>> cleanupAfterIndex; // Map of statement index -> list of variables to
																	// cleanup after that statement

	public StatementBlock(DelugeStatement[] statements, boolean isFirstTime, Range range) {
		this.statements = statements;
		this.isFirstTime = isFirstTime;
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	/**
	 * Counts one statement for the block itself plus one per child; for example a block of three
	 * statements increments the counter four times.
	 */
	protected void executeBody(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		UsageHolder.USAGE.get().increamentStatement();
		for (int i = 0; i < statements.length; i++) {
			UsageHolder.USAGE.get().increamentStatement();
			statements[i].execute(executionDetails, engineSet);

			// Cleanup local variables that are no longer used after this statement
			if (cleanupAfterIndex != null) {
				// The key is the array index of the statement just run, so variables listed under
				// index 1 are removed before statement 2 executes.
				List<String> variables = cleanupAfterIndex.get(i);
				if (variables != null) {
					for (String variable : variables) {
						engineSet.getExpressionEngine().removeVariable(variable);
					}
					UsageHolder.USAGE.get().setMemoryRecalculateFlag();
				}
			}
		}
		// Set at the end even when no cleanup happened, so memory is recalculated after every
		// completed block body.
		UsageHolder.USAGE.get().setMemoryRecalculateFlag();
	}

	protected void cleanupLocalVariables(@NonNull EngineSet engineSet) {
		if (!localVariableList.isEmpty()) {
			for (String varName : localVariableList) {
				engineSet.getExpressionEngine().removeVariable(varName);
			}
			UsageHolder.USAGE.get().setMemoryRecalculateFlag();
		}
	}

	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		try {
			executeBody(executionDetails, engineSet);
		} finally {
			cleanupLocalVariables(engineSet);
		}
		return DelugeObject.NULL;
	}

	@Override
	public Set<Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			@NonNull ValidationDetails vd) {
		for (DelugeStatement statement : statements) {
			statement.validateExpression(statementFactory, vd);
			// Validation also sets isReturnExists as a side effect, so callers must validate
			// before reading it.
			if (statement instanceof ReturnStatement)
				isReturnExists = true;
		}
		return new HashSet<>();
	}

	public boolean isFirstTime() {
		return isFirstTime;
	}

	public boolean isReturnExists() {
		return isReturnExists;
	}

	public DelugeStatement[] getStatements() {
		return statements;
	}

	public List<String> getLocalVariableList() {
		return localVariableList;
	}

	public void setLocalVariableList(List<String> localVariableList) {
		this.localVariableList = localVariableList;
	}

	/**
	 * Passing null turns off mid-block cleanup; only indices present in the map trigger removals.
	 */
	public void setCleanupAfterIndex(Map<Integer, List<String>> cleanupAfterIndex) {
		this.cleanupAfterIndex = cleanupAfterIndex;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitStatementBlock(this);
	}

	@Override
	public DelugeStatement accept(ASTTransformer transformer) {
		return transformer.transformStatementBlock(this);
	}
}
