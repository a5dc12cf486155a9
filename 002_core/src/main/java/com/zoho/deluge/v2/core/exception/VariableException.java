/*
 * Exception for failures in variable lookup and update, built from a Type whose text is used as-is
 * or formatted with values, optionally with a line number or a wrapped cause. Like the other typed
 * exceptions here, equals and hashCode look only at the Type.
 */
package com.zoho.deluge.v2.core.exception;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class VariableException extends SuperDelugeException {

	private static final long serialVersionUID = -8770467676322338081L;
	public final Type t;
	
	@Override
	public String getDisplayExceptionType() {
		return "VariableException";
	}
	
	public enum Type{
		VARIABLE_DOES_NOT_EXIST("Variable does not exist"),
		VARIABLE_PATH_DOES_NOT_EXIST("Variable path does not exist"),
		VARIABLE_CANNOT_BE_UPDATED("Variable cannot be updated"),
		VARIABLE_CANNOT_BE_UPDATED_WITH_DIFFERENT_TYPE("Variable cannot be updated with different type"),
		/**
		 * Takes two values: for example, {"get", 2} gives "Chained get: intermediate value is not
		 * a collection at step 2".
		 */
		CHAINED_INTERMEDIATE_NOT_COLLECTION("Chained %s: intermediate value is not a collection at step %s"),
		CHAINED_TARGET_NOT_COLLECTION("Chained %s: target is not a collection"),
		MEMBER_ACCESS_REQUIRES_COLLECTION("Member access '.' requires a collection key value"),
		INDEX_ACCESS_REQUIRES_COLLECTION("Index access requires a collection value")
		;
	
		final String text;
		Type(String text){this.text = text;}
	}
	
	public VariableException(Type t) {
		super(t.text, null);
		this.t=t;
	}
	
	public VariableException(Type t, int lineNumber) {
		super(t.text, null, lineNumber);
		this.t=t;
	}
	
	/**
	 * Templates without %s ignore extra values, while a template with more %s than values makes
	 * String.format throw instead of building this exception.
	 */
	public VariableException(Type t, Object[] values) {
		super(String.format(t.text, values),null);
		this.t=t;
	}
	
	public VariableException(Exception cause, Type t, Object[] values) {
		super(String.format(t.text, values), cause);
		this.t=t;
	}

	@Override
	public int hashCode() {
		return t.text.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof VariableException) && ((VariableException) obj).t.equals(t);
	}
}
