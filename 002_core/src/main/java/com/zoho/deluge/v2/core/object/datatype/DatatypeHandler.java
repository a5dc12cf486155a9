/*
 * Contract each data type supplies: the aliases it registers under, its display name, and a
 * check-then-convert pair that DatatypeEngine uses to cast values.
 */
package com.zoho.deluge.v2.core.object.datatype;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface DatatypeHandler {
	List<String> getDataTypeAliases();

	String getDataTypeDisplayName();

	boolean canTypeCastFrom(Class<?> dataType);

	DelugeObject typecast(Object dataObjOrLiteral);
}
