package com.zoho.deluge.v1.core.datatype;

import java.util.Collection;

/**
 * <p>
 * the DatatypeFactory provices the {@link DelugeDatatype} objects for the given names or primitive constants or return type
 * </p>
 * 
 *
 */
public  interface DatatypeFactory  {
	public DelugeDatatype<? extends Object> getPrimitiveDatatypeDefinition(int premitiveDatatypeConstants);
	public <T> DelugeDatatype<T> getDatetypeBasedOnReturnType(Class<T> cls);
	public <T> DelugeDatatype<T> getDatetypeBasedOnName(String name);
	public <T> Class<T> getClassfromName(String name);
	/**
	 * Returns true as soon as any one source class can be cast to the target class; an empty
	 * collection gives false.
	 */
	public boolean hasTypecasterFrom(Collection<Class<? extends Object>> fromObjClass, Class<? extends Object> toObjClass);
	public boolean hasTypecasterFrom(Class<? extends Object> fromObjClass, Class<? extends Object> toObjClass);
	public <T> T typeCaste(Object fromObj,Class<T> toClass);
	public String getDefaultDatetimeFormat();
	public String getDefaultDateFormat();
	public String getDefaultTimezone();
}
