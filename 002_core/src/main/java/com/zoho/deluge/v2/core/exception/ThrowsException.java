/*
 * Exception carrying one of two message templates plus a source Range. Equality and hashing depend
 * only on the Type, so two instances with different messages or ranges compare equal.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ThrowsException extends SuperDelugeException {

	private static final long serialVersionUID = -507312599206838115L;
	public final Type t;
	
	@Override
	public String getDisplayExceptionType() {
		return "ThrowsException";
	}
	
	public enum Type{
		THROWS_EXPRESSION("text needed to be passed"),
		THROWS_EXECUTION("Custom exception - '%s'");
		final String text;
		Type(String text){this.text = text;}
	}
	/**
	 * The template is used unformatted here, so THROWS_EXECUTION would keep its literal %s.
	 */
	public ThrowsException(Type t,Range range){
		super(t.text,null);
		this.t=t;
		super.setRange(range);
	}
	
	/**
	 * For example, THROWS_EXECUTION with values {"abc"} gives the message "Custom exception -
	 * 'abc'".
	 */
	public ThrowsException(Type t,Object[] values,Range range){
		super(String.format(t.text, values),null);
		this.t=t;
		super.setRange(range);
	}

	@Override
	public int hashCode() {
		return t.text.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ThrowsException) && ((ThrowsException) obj).t.equals(t);
	}
}
