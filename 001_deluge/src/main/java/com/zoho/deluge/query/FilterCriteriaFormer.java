/*
 * Date-filter criterion: a field path on the left and an optional Long count, possibly null, on
 * the right.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class FilterCriteriaFormer extends BinaryCriteriaFormer<FCIDContainer, Long> implements Serializable{
	protected FilterCriteriaFormer() {
		
	}

	public FilterCriteriaFormer(FCIDContainer leftOperand, Long rightOperand, FilterCriteriaOperator opr) {
		super(leftOperand, rightOperand, opr);
	}
}
