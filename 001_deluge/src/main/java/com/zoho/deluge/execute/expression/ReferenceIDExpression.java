package com.zoho.deluge.execute.expression;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.SpecialVariable;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReferenceIDExpression extends NoChildExpression {
	private static final Logger LOGGER = Logger.getLogger(ReferenceIDExpression.class.getName());

	public ReferenceIDExpression(int lineNo, String text) {
		super(lineNo, text);
	}

	protected ReferenceIDExpression() {
	}
	
	/**
	 * The text is read as a Long id. It is tried first as a special variable, then as a field id
	 * when a runtime form exists, otherwise as a variable name. Errors inside the try are logged
	 * and give null. Non-numeric text is never checked as a special variable.
	 */
	@Override
	public Object evaluate(ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		if(referencer.getSpecialVariableFactory() != null && isLong(getText()) && referencer.getSpecialVariableFactory().hasSpecialVariable(Long.valueOf(getText()))) {
			SpecialVariable variable = referencer.getSpecialVariableFactory().getSpecialVariable(Long.valueOf(getText()));
			return variable.getSpecialValue();
		}else {
			try {
				if(referencer.getRunTimeForm() != null) {
					Object val = ExpressionUtil.getFieldValue(Long.valueOf(getText()), referencer);
					return ExpressionUtil.oldAndNewModelForNewLineReplacement(executionContext, val, 7, false, getLine());
				}else{
					return ExpressionUtil.getVariableValue(getText(), executionContext.getReference());
				}
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error on fetching form details :: {0}", e.getMessage());
			}
			return null;
		}
	}

	private static boolean isLong(String text) {
		try {
			Long.valueOf(text);
			return true;
		} catch(NumberFormatException e) {
			return false;
		}
	}
	
}
