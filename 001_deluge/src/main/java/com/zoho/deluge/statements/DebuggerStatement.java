/*
 * Evaluates a log or debug statement's expression and turns the value into a display string. The
 * result is wrapped in a DebugLogger from the resultant's loggers, which fileLog then files. The
 * type field sets when evaluation happens: type 2 only while the system logger is enabled, type 4
 * always. execute reads the expression from the parse tree's second child, and executeUsingExpr
 * from debuggerExpression. Both stamp this statement's line on any ExecutionException before
 * rethrowing it.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.util.Util;

import java.io.Serializable;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class DebuggerStatement extends StatementImpl implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(DebuggerStatement.class.getName());
	
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Defaults to 2, but each non-default constructor overwrites it with its type argument.
	 */
	private int type = 2;
	private DelugeExpression debuggerExpression;

	protected DebuggerStatement() {

	}

	public DebuggerStatement(CommonTree statementTree, int type) {
		super(statementTree);
		this.type = type;
	}

	public DebuggerStatement(DelugeExpression debuggerExpression, int lineNo, int type) {
		super(null, lineNo);
		this.type = type;
		this.debuggerExpression = debuggerExpression;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {

		try {

			Object val = null;

			DebugLogger logger = null;
			Object originalValue = null;
			com.zoho.deluge.logger.Logger loggers = referencer.getResultant().getLoggers();
			DataTypes.DelugeType returnDataType = null;

			// Evaluation runs for type 4, or for type 2 while the logger is enabled. In every
			// other case val and originalValue stay null; for example, type 2 with the logger off
			// skips evaluation.
			if ((type == 2 && referencer.getSystemProperties().isLoggerEnabled()) || type == 4) {

				originalValue = evalExpression((CommonTree) statementTree.getChild(1), referencer);

				// The raw value is kept apart from its display string, so the logger gets both.
				val = Util.getDisplayValue(originalValue, referencer.getExternal().getBaseIDColumn(), referencer);
				// The display value is cast to STRING, so the logger always gets a string or null.
				val = referencer.getExprEvaluator().typeCast(val, DataTypes.DelugeType.STRING);
			}

			// Mode 2 is requested only when type 2 ran with the logger enabled; every other case
			// asks for mode 4. Example: type 2 with the logger off asks for mode 4 with null
			// values, and the result is still filed.
			logger = (type == 2 && referencer.getSystemProperties().isLoggerEnabled())
					? loggers.getDebugLoggerInstance(val, 2, originalValue, this.statementTree.getLine())
					: loggers.getDebugLoggerInstance(val, 4, originalValue, this.statementTree.getLine());

			fileLog(logger, referencer);

			// The parent's execute step runs only after the log entry is filed.
			super.execute(referencer);
		} catch (ExecutionException e) {
			// The exception gets this statement's line before it is rethrown, so the error is
			// reported here.
			e.setLine(statementTree.getLine());
			throw e;
		}

	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {

		// The context is built once, before the try, and is shared by the evaluation below.
		ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
		try {

			Object val = null;

			DebugLogger logger = null;
			Object originalValue = null;
			com.zoho.deluge.logger.Logger loggers = referencer.getResultant().getLoggers();
			DataTypes.DelugeType returnDataType = null;

			if ((type == 2 && referencer.getSystemProperties().isLoggerEnabled()) || type == 4) {

				// debuggerExpression is set only by the expression constructor, so this path needs
				// an object built that way.
				originalValue = debuggerExpression.evaluate(executionContext);

				val = Util.getDisplayValue(originalValue, referencer.getExternal().getBaseIDColumn(), referencer);
				val = referencer.getExprEvaluator().typeCast(val, DataTypes.DelugeType.STRING);
			}

			logger = (type == 2 && referencer.getSystemProperties().isLoggerEnabled())
					? loggers.getDebugLoggerInstance(val, 2, originalValue, this.getLineUsingExpr())
					: loggers.getDebugLoggerInstance(val, 4, originalValue, this.getLineUsingExpr());

			fileLog(logger, referencer);

			super.executeUsingExpr(referencer);
		} catch (ExecutionException e) {
			// Same line stamping as the tree path, using getLineUsingExpr because statementTree
			// may be null.
			e.setLine(this.getLineUsingExpr());
			throw e;
		}

	}

}
