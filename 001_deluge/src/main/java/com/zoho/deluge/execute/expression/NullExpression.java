/*
 * Evaluates to null at once, so the stored text "null" is never looked up as a variable.
 */
package com.zoho.deluge.execute.expression;

public class NullExpression extends NoChildExpression {

	public NullExpression(int lineNumber) {
		super(lineNumber, "null");
	}
	
	protected NullExpression() {
	}
	
	@Override
	public Object evaluate(ExecutionContext executionContext) {
		return null;
	}

}
