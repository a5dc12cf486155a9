/*
 * Defines the abstract base that Deluge values extend, with hooks for text form, memory
 * accounting, Java conversion, logger data type and copying, plus a type handler that accepts any
 * value. A private Null subclass supplies the shared NULL value: it is built lazily by
 * getNullInstance, compares equal to any other Null, and resolves back to NULL on duplicate and
 * after deserialization.
 */
package com.zoho.deluge.v2.core.object.util;

import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Base object for Deluge objects.
 *
 */

@DefaultQualifier(NonNull.class)
public abstract class DelugeObject implements Serializable{
	
	private static final long serialVersionUID = 5783499724808723627L;
	public static final String DISPLAY_NAME = "'object'";
	/**
	 * Type info for the generic object type: it has no aliases, and typecast only casts, relying
	 * on every input already being a DelugeObject.
	 */
	public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {
		
		@Override
		public List<String> getDataTypeAliases() {
			return Collections.emptyList();
		}
		
		@Override
		public String getDataTypeDisplayName() {
			return DISPLAY_NAME;
		}
		
		@Override
		public boolean canTypeCastFrom(Class<?> clazz) {
			//every object can be typecasted to object
			return true;
		}
		
		@Override
		public DelugeObject typecast(Object value) {
			//value will always be DelugeObject
			return (DelugeObject) value;
		}
	};
	
	private static DelugeObject nullInstance;
	
	public static DelugeObject getNullInstance(){
		if(null == nullInstance){
			nullInstance = new Null();
		}
		return nullInstance;
	}
	
	private static final class Null extends DelugeObject{

		private static final long serialVersionUID = 1L;
		
		public Null() {}

		@Override
		public boolean equals(Object object) {
			// Equality is by type alone, so any Null instance equals NULL.
			return object instanceof Null;
		}
	
		@Override
		public int hashCode() {
			return 0;
		}
	
		@Override
	    public String toString() {
	        return "null"; 
	    }
		
		@Override
		public void addObjectCreationMemory() {
			// Charges memSize, which is zero, to the usage holder, so creating a null adds no
			// object memory.
			UsageHolder.USAGE.get().increaseObjectMemory(memSize());
		}

		@Override
		public String getTextValue() {
			return "null";
		}
		

		@Override
		public int memSize() {
			return 0;
		}

		@Override
		public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
			visitedObjectList.add(this);
			return memSize();
		}

		@Override
		public Object getJavaObject() {
			// Returns the Null itself rather than Java null, keeping the non-null contract of
			// getJavaObject.
			return this;
		}
		
		@Override
		public ExecutionLogger.DataType getObjectDataType() {
			return ExecutionLogger.DataType.NULL;
		}

		@Override
		public DelugeObject duplicate() {
			return NULL;
		}
		
		/**
		 * Preserve singleton semantics across serialization/deserialization.
		 */
		private Object readResolve() {
			return NULL;
		}
		
	}
	
	/**
	 * Adds the memory to a variable being created and added the heap.
	 * Used for object meory calculation model
	 */
	public abstract void addObjectCreationMemory();
	
	/**
	 * Returns the string version of object.
	 * @return String version of Object
	 */
	public abstract String getTextValue();
	
	/**
	 * Capacity of DelugeObject
	 * @return The capacity of DelugeObject
	 */
	public abstract int memSize();
	
	/**
	 * The implementations shown add themselves to visitedObjectList and return their memSize.
	 */
	public abstract int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList);
	
	public abstract @NonNull Object getJavaObject();
	
	public abstract ExecutionLogger.@NonNull DataType getObjectDataType();

	public abstract DelugeObject duplicate();

	/**
	 * Built during class initialization through getNullInstance, so NULL and every later
	 * getNullInstance result are the same object, which equals, duplicate and readResolve rely on.
	 */
	public static final DelugeObject NULL = getNullInstance();
}
