/*
 * Wraps a named list of records as a Deluge value, with the name as its text and the records
 * walked one at a time through an iterator. Each getDelugeValueIterator call starts a new cursor
 * at index zero over the same list, so several walks can run independently of one another.
 */
package com.zoho.deluge.v2.core.object.table;

import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeRecord;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeTable extends DelugeObject implements OperationUtil.ValueIteratorOperation{
	String moduleName;
	List<DelugeRecord> records;
	
	public DelugeTable(String moduleName, List<DelugeRecord> records) {
		this.moduleName = moduleName;
		this.records = records;
	}
	
	public String getTableName() {
		return moduleName;
	}

	@Override
	public void addObjectCreationMemory() {
	}

	@Override
	public String getTextValue() {
        return moduleName;
	}

	@Override
	public int memSize() {
		return 0;
	}

	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		// Adds only itself to the visited set and reports memSize, which is zero; the records are
		// not walked.
		visitedObjectList.add(this);
		return memSize();
	}

	@Override
	public Object getJavaObject() {
		return null;
	}

	@Override
	public ExecutionLogger.@NonNull DataType getObjectDataType() {
		return null;
	}

	@Override
	public DelugeObject duplicate() {
		return null;
	}

	@Override
	public DelugeValueIterator getDelugeValueIterator() {
        // The iterator holds the same list reference, and hasNext rereads its size, so records
        // added to the list are seen by a walk still in progress.
        return new ValueIterator(records);
	}
	
	public static class ValueIterator implements DelugeValueIterator {
	    private final List<DelugeRecord> records;
	    private int currentIndex;

	    public ValueIterator(List<DelugeRecord> records) {
	        this.records = records;
	        this.currentIndex = 0;
	    }

	    @Override
	    public boolean hasNext() {
	        return currentIndex < records.size();
	    }

	    @Override
	    public DelugeRecord getNextValue() {
	        // Past the end, for example on a third call over a two-record table, this throws
	        // DelugeException rather than an index error.
	        if(!hasNext()) {
	        	throw new DelugeException("No more elements found in table variable");
	        }
	        // Post-increment returns the record at the current index, then advances the cursor:
	        // with two records, successive calls return indices 0 and 1.
	        return records.get(currentIndex++);
	    }
	}

}
