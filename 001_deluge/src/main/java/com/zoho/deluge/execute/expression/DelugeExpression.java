package com.zoho.deluge.execute.expression;

/**
 * All deluge expression types should implement this interface.
 */
public interface DelugeExpression {

	/**
	 * Evaluates the deluge expression
	 * @param executionContext - The context necessary for execution
	 * @return resultant value
	 */
	Object evaluate(ExecutionContext executionContext);

	/**
	 * Returns the line corresponding to this expression. Used when filing errors
	 */
	int getLine();
}
