/*
 * Reads the value of the form field whose component id it holds, then passes that value through
 * the new-line replacement step with mode 1 and the expression's line.
 */
package com.zoho.deluge.execute.expression;

public class InputFieldCriteriaExpression extends DelugeExpressionImpl{
	private Long nViewComponentId;
	
	protected InputFieldCriteriaExpression() {
	}
	
	public InputFieldCriteriaExpression (int lineNumber, Long nViewComponentId) {
		super(lineNumber);
		this.nViewComponentId = nViewComponentId;
	}
	
	@Override
	public Object evaluate(ExecutionContext executionContext) {
		Object value = ExpressionUtil.getFieldValue(nViewComponentId, executionContext.getReference());
		return ExpressionUtil.oldAndNewModelForNewLineReplacement(executionContext , value, 1, false, getLine());
	}

	public Long getId() {
		return nViewComponentId;
	}

}
