/*
 * Represents the Deluge 'void' type, which no value can be cast to or from and whose public
 * constructor always throws. Its text is empty, its memory size is 1, and its Java form is the
 * DelugeObject.NULL singleton.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeVoid extends DelugeObject {
	private static final long serialVersionUID = -8311000336707343540L;
	public static final String DISPLAY_NAME = "'void'";

	/**
	 * Handler registered under the alias "void". canTypeCastFrom rejects every class, and typecast
	 * throws UnsupportedOperationException for any input.
	 */
	public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {

		@Override
		public List<String> getDataTypeAliases() {
			return List.of("void");
		}

		@Override
		public String getDataTypeDisplayName() {
			return DISPLAY_NAME;
		}

		@Override
		public boolean canTypeCastFrom(Class<?> c) {
			return false;
		}

		@Override
		public DelugeObject typecast(Object value) {
			throw new UnsupportedOperationException("Cannot typecast to void");
		}

	};

	public DelugeVoid() {
		throw new UnsupportedOperationException("DelugeVoid cannot be instantiated");
	}

	@Override
	public void addObjectCreationMemory() {
		// Charges memSize, so the creation charge and the reported size stay equal at 1.
		UsageHolder.USAGE.get().increaseObjectMemory(memSize());
	}

	@Override
	public String getTextValue() {
		return "";
	}

	@Override
	public int memSize() {
		return 1;
	}

	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		// Marks itself visited and counts only its own 1 byte, since it holds no references.
		visitedObjectList.add(this);
		return memSize();
	}

	@Override
	public Object getJavaObject() {
		// Maps to the DelugeObject.NULL singleton rather than a Java null.
		return DelugeObject.NULL;
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.VOID;
	}

	@Override
	public DelugeObject duplicate() {
		return null;
	}

}
