/*
 * Base for one Deluge datatype: it parses text, reports and performs conversions from other
 * classes, and supplies the name and Java class under which a factory registers it.
 */
package com.zoho.deluge.v1.core.datatype;

public abstract class DelugeDatatype<T> {
	// the datatype factory this datatype was created by
	public  DatatypeFactory datatypeFactoryCtx;
	
	
	public DelugeDatatype(DatatypeFactory datatypeFactoryCtx) {
		this.datatypeFactoryCtx=datatypeFactoryCtx;
	}
	public abstract T getObject(String str);
	public abstract boolean hasTypecaster(Class<? extends Object> fromObj);
	public abstract T typecast(Object fromObj);
	public abstract String getDatatypeName();
	public abstract Class<? extends T> getDatatypeClass();
	public abstract boolean isIteratable();

}
