/*
 * Holds one key expression and one value expression of a map literal; the containing map
 * expression reads them through the getters and evaluates them itself.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.collectionobject.TSHashMap;

public class KeyValuePairExpression extends DelugeExpressionImpl {
	
	private DelugeExpression key;
	private DelugeExpression value;

	protected KeyValuePairExpression() {
	}

	public KeyValuePairExpression(DelugeExpression key, DelugeExpression value, 
					int lineNumber) {
		super(lineNumber);
		this.key = key;
		this.value = value;
	}
	
	public DelugeExpression getKey() {
		return key;
	}
	
	public DelugeExpression getValue() {
		return value;
	}
	
	@Override
	public Object evaluate(ExecutionContext executionContext) {
		// Evaluating a pair on its own reports file error 118 at this line and returns an empty
		// map.
		executionContext.getReference().getResultant().fileError(118, "keyValueWithInvalidType", "keyValueWithInvalidTypeMesage", new String[] {}, getLine());
		return new TSHashMap<Object, Object>();
	}
}
