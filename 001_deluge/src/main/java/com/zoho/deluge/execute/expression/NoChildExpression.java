package com.zoho.deluge.execute.expression;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.util.ConstantsUtil;

/**
 * Model for the VARIABLES that do not have any child members BASICALY primitive
 * variables are handled under this object
 *
 */
public class NoChildExpression extends DelugeExpressionImpl {
	/**
	 * text of the primitive
	 */
	private String text;

	protected NoChildExpression() {
	}

	public NoChildExpression(int lineNo, String text) {
		super(lineNo);
		this.text = text;
	}

	/**
	 * To getText of the primitive
	 *
	 * @return String
	 */
	public String getText() {
		return text;
	}

	/**
	 * Names resolve in this order: a workflow-result variable, then a system field, then
	 * "formdata", then a plain variable lookup. With no referencer the result is null.
	 */
	@Override
	public Object evaluate(ExecutionContext executionContext) {
		ExecutionReferencer reference = executionContext.getReference();
		if(reference != null) {
			if(reference.getWfResult().hasVariable(text)) {
				return new VariableExpression(getLine(),text).evaluate(executionContext);
			}if(ConstantsUtil.isZohoField(text)) {
				SystemFieldExpression systemFieldExpression = new SystemFieldExpression(getLine(), text, null);
				return systemFieldExpression.evaluate(executionContext);
			}else if("formdata".equals(text)) {
				FormDataExpression formExpr = new FormDataExpression(getLine());
				return formExpr.evaluate(executionContext);
			}else {
				return ExpressionUtil.getVariableValue(text, executionContext.getReference());
			}
		}
		return null;
	}

	@Override
	public String toString(){
		return this.text;
	}

}
