/*
 * Builds the map for a map declaration from an optional source expression cast to MAP.
 * String-typed maps go through the TSHashMap constructor that also takes the date format, datatype
 * factory and 24-hour flag from the symbol table. Other maps use TSHashMap.getInstance on the
 * source.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.execute.ExecutionReferencer;

import java.util.HashMap;
import java.util.Map;

public class MapExpression extends DelugeExpressionImpl {
	private DelugeExpression mapElement;
	private boolean isMapTypeString;

	protected MapExpression() {
	}

	public MapExpression(DelugeExpression mapExpression, boolean isMapTypeString, int lineNumber) {
		super(lineNumber);
		this.mapElement = mapExpression;
		this.isMapTypeString = isMapTypeString;
	}
	
	public DelugeExpression getMapElement() {
		return mapElement;
	}
	
	public boolean isMapTypeString() {
		return isMapTypeString;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		HashMap<Object, Object> returnMap;
		Map<Object, Object> argMap = null;
		if(mapElement != null) {
			argMap = (Map<Object, Object>) ExpressionUtil.evalExpressionAndReutrnCastVal(mapElement, DataTypes.DelugeType.MAP, executionContext);
		}

		if (isMapTypeString)
			returnMap = new TSHashMap<Object, Object>(argMap, DataTypes.DelugeType.STRING, referencer.getSymbolTable().getDateFormat(), referencer.getDatatypeFactory(),referencer.getSymbolTable().is24HrFormat());
		else {
			// Without a source expression, or when the cast yields null, a non-string map starts
			// empty.
			returnMap = (argMap == null ? new TSHashMap<Object,Object>() : TSHashMap.getInstance(argMap));

		}
		return returnMap;
	}

}
