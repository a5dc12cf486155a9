/*
 * Builds a new TSCollection on each evaluation and fills it with the values
 * ExpressionUtil.evaluateColVal produces from the element expressions.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.collectionobject.TSCollection;

/**
 * This class represents a collection expression and holds all the values.
 */
public class CollectionExpression extends DelugeExpressionImpl {
	private DelugeExpression[] elements;
	protected CollectionExpression(){
	}
	
	public CollectionExpression(DelugeExpression[] elements, int lineNumber) {
		super(lineNumber);
		this.elements = elements;
	}
	
	public DelugeExpression[] getElements() {
		return elements;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		TSCollection collObj = new TSCollection();
		// With a null element array, setObj is never called and an empty new collection is
		// returned.
		if(elements != null) {
			collObj.setObj(ExpressionUtil.evaluateColVal(elements, executionContext));
		}
		return collObj;
	}
}
