/*
 * Builds a map literal from key-value pair expressions, evaluating each key and then its value in
 * array order. Wrapped values are unwrapped before they go into a TSHashMap.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;

import java.util.HashMap;

public class JsonExpression extends DelugeExpressionImpl {
	private KeyValuePairExpression[] keyValuePairs;

	protected JsonExpression() {
	}

	public JsonExpression(KeyValuePairExpression[] keyValuePairs, int lineNumber) {
		super(lineNumber);
		this.keyValuePairs = keyValuePairs;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		HashMap<Object, Object> returnMap = new TSHashMap<Object, Object>();
		
		Object key;
		Object val;
		
		// An empty pair array yields an empty map.
		for(KeyValuePairExpression keyValuePair : keyValuePairs) {
			key = keyValuePair.getKey().evaluate(executionContext);
			
			// LocalValueObject results are replaced by their plain values through
			// getValuesFromValueObject with false, so the map does not hold the wrapper objects.
			if(key instanceof LocalValueObject)
				key = ExpressionUtil.getValuesFromValueObject((ValueInterface) key, false, referencer);
			
			val = keyValuePair.getValue().evaluate(executionContext);
			
			if(val instanceof LocalValueObject)
				val = ExpressionUtil.getValuesFromValueObject((ValueInterface) val, false, referencer);
			
			returnMap.put(key, val);
		}
		return returnMap;
	}

}
