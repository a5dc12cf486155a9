/*
 * Declares lookups from datatype names and Java classes to datatype definitions, checks on whether
 * a value of one class can be converted to another, and accessors for default date, datetime and
 * timezone formats.
 */
package com.zoho.deluge.v2.core.datatype;

import java.util.Collection;

public interface DatatypeFactory {
	DelugeDatatype<? extends Object> getPrimitiveDatatypeDefinition(int primitiveDatatypeConstant);
	<T> DelugeDatatype<T>  getDatetypeBasedOnReturnType(Class<T> delugeDatatypeClass);
	<T> DelugeDatatype<T> getDatetypeBasedOnName (String datatypeName);
	<T> Class<T> getClassfromName (String datatypeName);
	boolean hasTypecasterFrom(Collection<Class<?>> fromClasses, Class<?> toClass);
	boolean hasTypecasterFrom(Class<?> fromClass, Class<?> toClass);
	<T> T typeCaste(Object value, Class<T> class1);
	
	String getDefaultDatetimeFormat ();
	String getDefaultDateFormat ();
	String getDefaultTimezone ();
	
	
}
