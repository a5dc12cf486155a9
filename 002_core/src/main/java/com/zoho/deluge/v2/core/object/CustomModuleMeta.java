package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * 
 * Interface to store custom module related information required for deluge object
 *
 */
@DefaultQualifier(NonNull.class)
public interface CustomModuleMeta {
	/**
	 * The module name, which is non-null under the default qualifier.
	 */
	public String getModuleName();

	/**
	 * The return class is chosen per call from args; the array is non-null by default.
	 */
	public Class<? extends DelugeObject> getReturnType(String[] args);
}
