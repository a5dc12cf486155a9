/*
 * Conversion failure exception whose message is the Type template filled with the caller's
 * arguments; no cause or range is attached at construction.
 */
package com.zoho.deluge.v2.core.exception;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class TypeCastException extends SuperDelugeException {
	private static final long serialVersionUID = 8429044966694320513L;

	@Override
	public String getDisplayExceptionType() {
		return "TypeCastException";
	}
	
	public enum Type {
		INCOMPATIBLE_TYPE_CONVERSION("Error while trying to convert '%s' to %s"),
	;
	
		String str;
		
		private Type(String str) {
			this.str = str;
		}
	}
	
	private final Type type;
	private final boolean admin;
	
	/**
	 * For example, args {"abc", "NUMBER"} yields "Error while trying to convert 'abc' to NUMBER",
	 * and fewer than two args makes String.format throw.
	 */
	public TypeCastException(Type type, Object... args) {
		super(String.format(type.str, args), null);
		this.type = type;
		admin = false;
	}
	
	public Type getType() {
		return type;
	}
	
}
