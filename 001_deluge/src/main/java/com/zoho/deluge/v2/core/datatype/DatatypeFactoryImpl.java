/*
 * Keeps a registry of datatype definitions in two HashMaps: one from name to Java class and one
 * from Java class to definition. The constructor fills both maps through addDelugeDatatype and
 * then adds list-name aliases. A name lookup goes from name to class and then from class to
 * definition. A conversion check looks up the definition for the target class and asks whether it
 * accepts the source class. addDelugeDatatype is public, so later calls can add entries or
 * overwrite existing ones.
 */
package com.zoho.deluge.v2.core.datatype;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeBooleanDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeCollectionDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeDateDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeDatetimeDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeDecimalDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeFileDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeListDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeMapDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeNumberDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeObjectDatatype;
import com.zoho.deluge.v2.core.datatype.primitive.DelugeTextDatatype;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DatatypeFactoryImpl implements DatatypeFactory{
	
	/**
	 * Several names can point to the same class, as the list aliases below do, so a class does not
	 * identify a single name.
	 */
	Map<String,Class<?>> nameVsClass;
	
	/**
	 * Keyed by the exact Class that getDatatypeClass returns; registering a second definition with
	 * the same class replaces the first.
	 */
	Map<Class<?>,DelugeDatatype<?>> datatypeMapping;
	
	public DatatypeFactoryImpl() {
		datatypeMapping  = new HashMap<>();
		nameVsClass = new HashMap<>();
		addDelugeDatatype(new DelugeDateDatatype(),true);
		addDelugeDatatype(new DelugeDatetimeDatatype(),true);
		addDelugeDatatype(new DelugeTextDatatype(),true);
		addDelugeDatatype(new DelugeNumberDatatype(),true);
		addDelugeDatatype(new DelugeDecimalDatatype(),true);
		addDelugeDatatype(new DelugeBooleanDatatype(),true);
		addDelugeDatatype(new DelugeMapDatatype(),true);
		addDelugeDatatype(new DelugeListDatatype(),true);
		addDelugeDatatype(new DelugeCollectionDatatype(),true);
		addDelugeDatatype(new DelugeObjectDatatype(),true);
		addDelugeDatatype(new DelugeFileDatatype(),true);
		
		// These names get no definitions of their own; they resolve through TSArrayList, so
		// getDatetypeBasedOnName("STRINGLIST") returns the LIST definition.
		nameVsClass.put("DECIMALLIST", TSArrayList.class);;
		nameVsClass.put("BIGINTLIST", TSArrayList.class);
		nameVsClass.put("STRINGLIST", TSArrayList.class);
		nameVsClass.put("TIMESTAMPLIST", TSArrayList.class);
		nameVsClass.put("BOOLLIST", TSArrayList.class);
		nameVsClass.put("XMLLIST", TSArrayList.class);
		nameVsClass.put("MAPLIST", TSArrayList.class);
		
	}
	
	/**
	 * Writes both maps from the definition's own name and class, so the two lookups stay
	 * consistent for that definition.
	 */
	public void addDelugeDatatype(DelugeDatatype<?> delugeDatatype, boolean isPrimitive) {
		nameVsClass.put(delugeDatatype.getDatatypeName(),delugeDatatype.getDatatypeClass());
		datatypeMapping.put(delugeDatatype.getDatatypeClass(), delugeDatatype);
		
	}

	@Override
	public DelugeDatatype<? extends Object> getPrimitiveDatatypeDefinition(int primitiveDatatypeConstant) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> DelugeDatatype<T> getDatetypeBasedOnReturnType(Class<T> delugeDatatypeClass) {
		// The match is by exact class, so a subclass of a registered class finds nothing and null
		// is returned.
		DelugeDatatype<T>  delugeDatatype = (DelugeDatatype<T>) datatypeMapping.get(delugeDatatypeClass);
		return delugeDatatype;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> DelugeDatatype<T> getDatetypeBasedOnName(String datatypeName) {
		// For an unknown name the inner get yields null, and HashMap.get(null) returns null, so
		// the result is null rather than an exception.
		return (DelugeDatatype<T>) datatypeMapping.get(nameVsClass.get(datatypeName));
	}

	@Override
	public boolean hasTypecasterFrom(Collection<Class<?>> fromClasses, Class<?> toClass) {
		// Stops at the first source class the target accepts; an empty collection gives false. For
		// example, {Long, TSHashMap} to BigDecimal is true because DECIMAL accepts Long.
		for(Class<?> fromClass : fromClasses) {
			if(hasTypecasterFrom(fromClass,toClass)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean hasTypecasterFrom(Class<?> fromClass, Class<?> toClass) {
		// toClass must be registered as an exact key; otherwise the lookup returns null and this
		// call throws NullPointerException.
		return getDatetypeBasedOnReturnType(toClass).hasTypecaster(fromClass);
	}
	@Override
	public <T> T typeCaste(Object value, Class<T> class1) {
		return null;
	}

	@Override
	public String getDefaultDatetimeFormat() {
		return null;
	}

	@Override
	public String getDefaultDateFormat() {
		return null;
	}

	@Override
	public String getDefaultTimezone() {
		return null;
	}

	@Override
	public Class<?> getClassfromName(String datatypeName) {
		return nameVsClass.get(datatypeName);
	}

	
}
