/*
 * Holds one operand and an operator for a one-sided criteria; the right operand is always null
 * because there is no second side.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class UnaryCriteriaFormer<T,V> implements CriteriaFormer<T, V> , Serializable {

private T operand = null;
private  CriteriaOperator opr = null;
protected UnaryCriteriaFormer(){}	
public UnaryCriteriaFormer( T operand, CriteriaOperator opr)
{
	this.operand= operand;
	this.opr=opr;
}

	public T getleftOperand() {
		return operand;
	}
	public V getrightOperand() {
		return null;
	}
	public CriteriaOperator getCriteriaOperator() {
	return opr;	
	}
}
