/*
 * Evaluates a list literal into a new ArrayList in one of two ways, chosen by isDeclaredList. An
 * inline list evaluates every element in order. A declared list takes only its first element,
 * casts it to a list and copies its items.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DataTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListExpression extends DelugeExpressionImpl {
	private final static Logger LOGGER = Logger.getLogger(ListExpression.class.getName());
	private DelugeExpression[] elements;
	private boolean isDeclaredList;
	private String listType;

	protected ListExpression() {
	}

	public ListExpression(DelugeExpression[] elements, boolean isDeclaredList, int lineNumber, String listType) {
		super(lineNumber);
		this.elements = elements;
		this.isDeclaredList = isDeclaredList;
		this.listType = listType;
	}

	@Override
	public Object evaluate(ExecutionContext executionContext) {
		List<Object> returnLi = new ArrayList<Object>();
		if(!this.isDeclaredList) {
			int listSize;
			// Lists of 50000 or more elements are only logged; every element is still evaluated.
			if(elements.length >= 50000) {
			    listSize = elements.length;
			    LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", listSize);
			}

			Object eleVal;
			for(DelugeExpression element : elements) {
				eleVal = element.evaluate(executionContext);
				returnLi.add(eleVal);
			}
		
		}
		else {

			if(this.listType.equalsIgnoreCase("list:date")){
				LOGGER.log(Level.SEVERE, "executing 'list:date' Assignment Statement");
			}

			// With no elements, or when the cast gives null, a declared list stays empty; elements
			// after the first are never evaluated.
			if(elements.length > 0)
			{

				List<Object> argLi = (List<Object>) ExpressionUtil.evalExpressionAndReutrnCastVal(elements[0], DataTypes.DelugeType.LIST, executionContext);
				if(argLi != null)
				returnLi.addAll(argLi);

			}
		}
		return returnLi;

	}

	public String getListType() {
		return this.listType;
	}

	public boolean isDeclaredList() {
		return this.isDeclaredList;
	}
}
