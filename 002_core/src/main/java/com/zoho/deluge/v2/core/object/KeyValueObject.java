/*
 * Holds one key/value pair of Deluge objects, shown by toString as key:value. It charges no
 * creation memory, reports a size of 0 and has empty text. getJavaObject converts both sides and
 * returns them as a single-entry HashMap.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class KeyValueObject extends DelugeObject {
	/**
	 * Package-private and not final, so classes in this package can read or reassign the pair
	 * directly.
	 */
	DelugeObject key, value;

	public KeyValueObject(DelugeObject key, DelugeObject value) {
		this.key = key;
		this.value = value;
	}

	public DelugeObject getKey() {
		return key;
	}

	public DelugeObject getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + ":" + value;
	}

	@Override
	public void addObjectCreationMemory() {

	}

	@Override
	public @NonNull String getTextValue() {
		return "";
	}

	@Override
	public int memSize() {
		return 0;
	}

	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		visitedObjectList.add(this);
		return 0;
	}

	@Override
	public @NonNull Map<Object, Object> getJavaObject() {
		Map<Object, Object> javaObject = new HashMap<>();
		// Each side is converted through its own getJavaObject. For example, a text key "a" with a
		// time value gives a map of "a" to that time's formatted text.
		javaObject.put(key.getJavaObject(), value.getJavaObject());
		return javaObject;
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.KEY_VALUE;
	}

	@Override
	public DelugeObject duplicate() {
		return null;
	}
}
