/*
 * Mutable node describing a criterion, filled by the criteria classes. Which fields are set
 * depends on the type. BINARY sets the column, the operator, and either the right-hand types from
 * validation or the right-hand value from execution. AND and OR set left and right, and NOT sets
 * only left. FILTER sets the column, both operators and, after execution with a count expression,
 * the count. Except for type, every field may be null.
 */
package com.zoho.deluge.v2.core.expression.criteria;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(Nullable.class)
public class CriteriaData {
	public static enum Type{BINARY, AND, OR, NOT, FILTER, UNARY};
	private @NonNull Type type;
	private CriteriaOperator operator;
	private CriteriaOperator filterOperator;
	private String[] lhsColumn;
	private DelugeObject rhsValue;
	private Set<Class<? extends DelugeObject>> rhsDataType;
	private CriteriaData left;
	private CriteriaData right;
	/**
	 * Holds the executed count expression of a filter, or null when the filter has none or the
	 * data comes from validation.
	 */
	private Object count;
	
	public CriteriaData(@NonNull Type type) {
		this.type = type;
	}
	
	/**
	 * Used for BINARY after execution; the other four-argument constructor is its validation
	 * counterpart, differing only in the last parameter's type.
	 */
	public CriteriaData(@NonNull Type type, String[] lhsColumn, CriteriaOperator operator, DelugeObject rhsValue) {
		this.type = type;
		this.lhsColumn = lhsColumn;
		this.operator = operator;
		this.rhsValue = rhsValue;
	}
	
	public CriteriaData(@NonNull Type type, String[] lhsColumn, CriteriaOperator operator, Set<Class<? extends DelugeObject>> rhsDataType) {
		this.type = type;
		this.lhsColumn = lhsColumn;
		this.operator = operator;
		this.rhsDataType = rhsDataType;
	}
	
	public @NonNull Type getType() {
		return type;
	}

	public void setType(@NonNull Type type) {
		this.type = type;
	}

	public CriteriaOperator getOperator() {
		return operator;
	}

	public void setOperator(CriteriaOperator operator) {
		this.operator = operator;
	}

	public String[] getLhsColumn() {
		return lhsColumn;
	}

	public void setLhsColumn(String[] lhsColumn) {
		this.lhsColumn = lhsColumn;
	}

	public Set<Class<? extends DelugeObject>> getRhsDataType() {
		return rhsDataType;
	}

	public void setRhsDataType(Set<Class<? extends DelugeObject>> rhsDataType) {
		this.rhsDataType = rhsDataType;
	}

	
	public DelugeObject getRhsValue() {
		return rhsValue;
	}

	public void setRhsValue(DelugeObject rhsValue) {
		this.rhsValue = rhsValue;
	}

	public CriteriaData getLeft() {
		return left;
	}
	
	public void setLeft(CriteriaData left) {
		this.left = left;
	}
	
	public CriteriaData getRight() {
		return right;
	}
	
	public void setRight(CriteriaData right) {
		this.right = right;
	}
	
	public Object getCount() {
		return count;
	}
	
	public void setCount(Object count) {
		this.count = count;
	}

	public CriteriaOperator getFilterOperator() {
		return filterOperator;
	}

	public void setFilterOperator(CriteriaOperator filterOperator) {
		this.filterOperator = filterOperator;
	}
	
}
