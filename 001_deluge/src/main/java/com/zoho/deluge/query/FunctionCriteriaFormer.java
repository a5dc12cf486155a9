/*
 * Function-call criterion such as contains or isempty: a field path on the left and the evaluated
 * argument, possibly null, on the right.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class FunctionCriteriaFormer extends BinaryCriteriaFormer<FCIDContainer, Object> implements Serializable{

	public FunctionCriteriaFormer(FCIDContainer leftOperand, Object rightOperand, FunctionCriteriaOperator opr) {
		super(leftOperand, rightOperand, opr);
	}
	
	protected FunctionCriteriaFormer() {
		
	}

}
