/*
 * Keeps two lookup tables for the DelugeObject type classes: one maps each class to its
 * DatatypeHandler, and one maps lower-cased alias names to the class. The static block fills both
 * tables once, using each class's DATA_TYPE_INFO. Callers resolve an alias to a class, then hand a
 * target class back in. The handler found for that class decides whether a source type can be
 * converted and performs the conversion. When several target classes are allowed, they are tried
 * in array order.
 */
package com.zoho.deluge.v2.core.object.datatype;

import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeDuration;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.DelugeVoid;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DatatypeEngine {
	
	private DatatypeEngine() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
	/**
	 * Keys are lower-cased aliases. If two registrations share an alias, the later one replaces
	 * the earlier class, so the order of the static block decides which class wins.
	 */
	private static final Map<String, Class<? extends DelugeObject>> DATATYPE_ALIAS_MAP = new HashMap<>();
	private static final Map<Class<?>, DatatypeHandler> DATATYPE_HANDLER_MAP = new HashMap<>();
	
	static {
		addDatatypeHandler(DelugeObject.class, DelugeObject.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeText.class, DelugeText.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeNumber.class, DelugeNumber.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeBoolean.class, DelugeBoolean.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeCollection.class, DelugeCollection.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeVoid.class, DelugeVoid.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeDate.class, DelugeDate.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeTime.class, DelugeTime.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeDateTime.class, DelugeDateTime.DATA_TYPE_INFO);
		addDatatypeHandler(DelugeDuration.class, DelugeDuration.DATA_TYPE_INFO);
	}
	
	/**
	 * Only the static block calls this, so both maps are written during class initialisation and
	 * only read afterwards. Aliases are lower-cased here so that any casing of an alias finds the
	 * same class in getDelugeDataType.
	 */
	private static void addDatatypeHandler(Class<? extends DelugeObject> clazz, DatatypeHandler handler) {
		DATATYPE_HANDLER_MAP.put(clazz, handler);
		for (String alias: handler.getDataTypeAliases()) {
			DATATYPE_ALIAS_MAP.put(alias.toLowerCase(), clazz);
		}
	}
	
	/**
	 * Returns null when no registered alias matches. The argument must be non-null because
	 * toLowerCase is called on it.
	 */
	public static Class<? extends DelugeObject> getDelugeDataType(String dataType) {
		return DATATYPE_ALIAS_MAP.get(dataType.toLowerCase());
	}

	/**
	 * Returns true as soon as any target handler accepts any of the source types. An empty array
	 * or an empty set gives false.
	 */
	public static boolean canTypeCastFrom(Set<Class<? extends DelugeObject>> dataTypes, Class<?>[] dataTypeHandlers) {
		for (Class<?> dataTypeHandler : dataTypeHandlers) {
			if (canTypeCastFrom(dataTypes, dataTypeHandler)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean canTypeCastFrom(Set<Class<? extends DelugeObject>> dataTypes, Class<?> dataTypeHandler) {
		for (Class<? extends DelugeObject> dataType : dataTypes) {
			// The target must be a registered class, because the handler taken from the map is
			// used without a null check.
			DatatypeHandler handler = DATATYPE_HANDLER_MAP.get(dataTypeHandler);
			if (handler.canTypeCastFrom(dataType)) {
				return true;
			}
		}
		return false;
	}

	public static DelugeObject typecast(Object value, Class<?> dataTypeHandler) {
		DatatypeHandler handler = DATATYPE_HANDLER_MAP.get(dataTypeHandler);
		return handler.typecast(value);
	}

	/**
	 * Returns a DelugeObject for the first acceptable target, or throws IllegalArgumentException
	 * when no target fits. The value must be non-null, since its runtime class is read with
	 * getClass().
	 */
	public static DelugeObject typecast(Object value, Class<?>[] dataTypeHandlers) {
		// This pass runs before any conversion is tried. With targets {DelugeNumber, DelugeText},
		// a DelugeText value comes back unchanged even though DelugeNumber is listed first.
		for (Class<?> dataTypeHandler : dataTypeHandlers) {
			if (dataTypeHandler.isInstance(value)) {
				return (DelugeObject) value;
			}
		}
		// Only reached when the value is an instance of no target. The first target, in array
		// order, whose handler accepts the value's runtime class does the conversion.
		for (Class<?> dataTypeHandler : dataTypeHandlers) {
			DatatypeHandler handler = DATATYPE_HANDLER_MAP.get(dataTypeHandler);
			if (handler.canTypeCastFrom(value.getClass())) {
				return handler.typecast(value);
			}
		}
		throw new IllegalArgumentException("Cannot typecast from given classes to any of the target classes");
	}

	/**
	 * Unlike the other lookups, an unregistered class does not fail here; it yields the fixed text
	 * UNKNOWN.
	 */
	public static String getDataTypeDisplayName(Class<?> dataTypeHandler) {
		DatatypeHandler handler = DATATYPE_HANDLER_MAP.get(dataTypeHandler);
		if (handler != null) {
			return handler.getDataTypeDisplayName();
		}
		return "UNKNOWN";
	}

}
