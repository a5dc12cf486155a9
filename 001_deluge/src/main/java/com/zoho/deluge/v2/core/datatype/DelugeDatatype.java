/*
 * Describes one datatype: its name, its Java class, and which classes convert into it.
 */
package com.zoho.deluge.v2.core.datatype;

public interface DelugeDatatype <T>{
	T getObject(String objectString);
	boolean hasTypecaster(Class<? extends Object> fromClass);
	T typecast(Object value);
	String getDatatypeName ();
	Class<? extends T> getDatatypeClass ();
}
