/*
 * Base for expressions: it keeps the source line given at construction, -1 when none, and reports
 * no children by default.
 */
package com.zoho.deluge.execute.expression;

public abstract class DelugeExpressionImpl implements DelugeExpression {

	private int lineNumber = -1;

	protected DelugeExpressionImpl() {

	}

	protected DelugeExpressionImpl(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	@Override
	public int getLine() {
		return lineNumber;
	}

	public int getChildCount(){
		return 0;
	}
}
