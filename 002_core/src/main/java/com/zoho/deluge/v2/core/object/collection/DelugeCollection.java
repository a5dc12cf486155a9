/*
 * Wraps either a list or a map behind one Deluge value type and forwards each c-prefixed operation
 * to the DelugeCollectionInterface held in the collection field. Constructors choose
 * DelugeArrayList or DelugeHashMap from a class, from the first character of a string, or from a
 * Java List, Map or KeyValueObject array. The backing field can stay null, so most methods guard
 * for null and return an empty list, null, false, 0 or -1, while cInsert, cInsertall and cUpdate
 * create the backing lazily from their argument. Deleting and clearing set UsageHolder's
 * memory-recalculate flag so memory accounting is redone later.
 */
package com.zoho.deluge.v2.core.object.collection;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.KeyValueObject;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DelugeCollection extends DelugeObject
		implements OperationUtil.InOperation, OperationUtil.EqualsOperation,
		OperationUtil.ValueIteratorOperation, OperationUtil.KeyValueIteratorOperation {

	
	public static final int MAX_ITEMS = 100_000; // Maximum limit for elements

	/**
	 * Per-element byte estimate used by memSize: 250 elements count as 1000 bytes.
	 */
	public static final int MEMORY_BYTES_PER_ELEMENT = 4;
	

	/**
	 * Null until a constructor or a lazy-creating method fills it; several wrappers can share one
	 * backing instance, so a change through one is seen by all of them.
	 */
	transient DelugeCollectionInterface collection;
	
	/**
	 * Leaves the backing null; guarded methods treat that as empty, and the first cInsert,
	 * cInsertall or cUpdate creates it.
	 */
	public DelugeCollection() {
		
	}
	
	/**
	 * Only these two exact classes are recognised; any other class leaves the backing null, and no
	 * creation memory is recorded.
	 */
	public DelugeCollection(Class<? extends DelugeCollectionInterface> type) {
		if(type == DelugeArrayList.class) {
			collection = new DelugeArrayList<>();
		}
		else if(type == DelugeHashMap.class) {
			collection = new DelugeHashMap<>();
		}
	}

	/**
	 * Picks the kind from the first character alone: "{" parses a map and "[" parses a list.
	 * Leading whitespace is not skipped, so " [1]" throws CollectionException.
	 */
	public DelugeCollection(String content) throws CollectionException {
		if(content.startsWith("{")) {
			collection = new DelugeHashMap<>(content);
		}
		else if(content.startsWith("[")) {
			collection = new DelugeArrayList<>(content);
		}
		else {
			throw new CollectionException("Invalid collection string");
		}
		
		// Runs only after a backing exists, because addObjectCreationMemory dereferences it.
		this.addObjectCreationMemory();
	}
	
	/**
	 * Any other argument type leaves the backing null, and unlike the typed constructors this one
	 * records no creation memory. A caller whose static type is DelugeCollection reaches the
	 * DelugeCollection constructor instead, because that overload is more specific.
	 */
	public DelugeCollection(Object collectionObj) {
		if(collectionObj instanceof DelugeCollection) {
			this.collection = ((DelugeCollection) collectionObj).collection; // Shares the same underlying collection
		}
		else if(collectionObj instanceof Map) {
			collection = (DelugeHashMap.getInstance(((Map) collectionObj)));
		}
		else if(collectionObj instanceof List) {
			collection = (DelugeArrayList.getInstance(((List) collectionObj))); 
		}
		else if(collectionObj instanceof KeyValueObject[]) {
			// Pairs are put into a fresh map in array order.
			DelugeHashMap<DelugeObject, DelugeObject> collectionMap = new DelugeHashMap<>();
	        for (KeyValueObject x : (KeyValueObject[]) collectionObj) {
	            collectionMap.put(x.getKey(), x.getValue());
	        }
	        collection = collectionMap;
		}
	}
	
	public DelugeCollection(List<DelugeObject> value) {
		collection = (new DelugeArrayList<>(value));
		this.addObjectCreationMemory();
	}

	public DelugeCollection(Map<DelugeObject, DelugeObject> value) {
		collection = (new DelugeHashMap<>(value));
		this.addObjectCreationMemory();
	}

	/**
	 * Shares value's backing instead of copying it, as the Object constructor does, but it also
	 * records creation memory.
	 */
	public DelugeCollection(DelugeCollection value) {
		collection = value.collection;
		this.addObjectCreationMemory();
	}

	/**
	 * A null backing gives false from both isList and isMap.
	 */
	public boolean isList() {
		return collection instanceof List;
	}
	
	public boolean isMap() {
		return collection instanceof Map;
	}
	
	public DelugeCollectionInterface getObj(){
		return collection;
	}
	
	@Override
	public boolean equals(Object compareObject) {
		// Recursing with the other wrapper's backing reaches the branch below, which asks that
		// backing object to compare itself with this one's.
		if(compareObject instanceof DelugeCollection){
			return equals(((DelugeCollection) compareObject).collection);
		}
		if(compareObject instanceof DelugeCollectionInterface){
			return (compareObject).equals(collection);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return collection!=null?collection.toString():"";
	}
	
	@Override
	public int hashCode() {
		// The hash comes from DelugeObject, not from the backing contents.
		return super.hashCode();
	}
	
	public DelugeCollection cReverse() {
		return collection!=null?collection.cReverse():new DelugeCollection();
	}

	public DelugeObject cDeleteKey(DelugeObject key) {
		if(collection ==null){
			return null;
		}
		// Flagged so that UsageHolder recomputes memory after the removal.
		UsageHolder.getInstance().setMemoryRecalculateFlag();
		return collection.cDeleteKey(key);
	}
	
	public void cClear() {
		if(collection !=null){
			collection.cClear();
			UsageHolder.getInstance().setMemoryRecalculateFlag();
		}
	}

	public boolean cContainskey(DelugeObject key) {
		return collection!=null && collection.cContainsKey(key);
	}
	
	public boolean cContainsvalue(DelugeObject value) {
		return collection!=null && collection.cContainsValue(value);
	}

	public DelugeObject cDelete(DelugeObject value) {
		if(collection==null) {
			return null;
		}
		UsageHolder.getInstance().setMemoryRecalculateFlag();
		return collection.cDelete(value);
	}
	
	public void cDeleteall(DelugeObject coll) {
		if(collection!=null){
			collection.cDeleteAll(coll);
			UsageHolder.getInstance().setMemoryRecalculateFlag();
		}
	}

	public void cDeletekeys(DelugeObject coll) {
		if(collection!=null){
			collection.cDeleteKeys(coll);
			UsageHolder.getInstance().setMemoryRecalculateFlag();
		}
	}
	
	public DelugeCollection cDistinct() {
		return collection!=null?new DelugeCollection(collection.cDistinct()):new DelugeCollection(new DelugeArrayList<>());
	}

	/**
	 * Copying starts at index zero, which means the copy runs from the first element.
	 */
	public DelugeCollection cDuplicate() {
		return collection!=null?collection.cDuplicate(DelugeNumber.ZERO):new DelugeCollection(new DelugeArrayList<>());
	}
	
	public DelugeCollection cDuplicate(DelugeObject fromIndex) {
		return collection!=null?collection.cDuplicate(fromIndex):new DelugeCollection(new DelugeArrayList<>());
	}

	public DelugeCollection cDuplicate(DelugeObject fromIndex, DelugeObject endIndex) {
		return collection!=null?collection.cDuplicate(fromIndex, endIndex):new DelugeCollection(new DelugeArrayList<>());
	}
	
	public DelugeObject cGet(DelugeObject key) {
		if(collection==null) {
			return null;
		}
		return collection.cGet(key);
	}
	
	public DelugeObject cGetkey(DelugeObject value) {
		if(collection==null) {
			return null;
		}
		return collection.cGetKey(value);
	}
	
	public DelugeObject cGetlastkey(DelugeObject value) {
		if(collection==null) {
			return null;
		}
		return collection.cGetLastKey(value);
	}
	
	/**
	 * When there is no backing, the new backing copies the argument's kind. An argument that is
	 * not a DelugeCollection, or that has no backing, is ignored and this collection stays null.
	 */
	public void cInsertall(DelugeObject arg) {
		
		if(collection!=null){
			collection.cInsertAll(arg);
		}
		else{
			DelugeCollectionInterface coll = null;
			if ( arg instanceof DelugeCollection ){
                coll = ((DelugeCollection) arg).getObj();
            }
			
			if(coll instanceof DelugeArrayList) {
				collection = new DelugeArrayList<>();
				collection.cInsertAll(arg);
			}
			else if( coll instanceof DelugeHashMap) {
				collection = new DelugeHashMap<>();
				collection.cInsertAll(arg);
			}
		}
	}
	
	public DelugeCollection cIntersect(DelugeCollection coll) {
		if(collection==null){
			// Unlike most guarded methods, a missing backing is an error here, not an empty
			// result.
			throw new DelugeException("Unsupported Datatypes");
		}
		return new DelugeCollection(collection.cIntersect(coll));
	}
	
	public boolean cIsEmpty() {
		// A null backing counts as empty.
		return collection==null || collection.cIsEmpty();
	}
	
	
	public DelugeCollection cKeys() {
		return collection!=null?collection.cGetKeys():new DelugeCollection(new DelugeArrayList<>());
	}
	
	public int cSize() {
		return collection!=null?collection.cSize():0;
	}
	
	/**
	 * The first insert fixes the kind: a KeyValueObject makes a map, and any other value makes a
	 * list. No memory flag or insert-memory hook is touched here.
	 */
	public void cInsert(DelugeObject val) {
		if(collection==null) {
			if(val instanceof KeyValueObject) {
				collection = new DelugeHashMap<>();
			}
			else {
				collection = new DelugeArrayList<>();
			}
		}
		collection.cInsert(val);
	}

	/**
	 * With no backing, a map is created and updated, and null is returned instead of the backing's
	 * result.
	 */
	public DelugeObject cUpdate(DelugeObject key, DelugeObject value) {
		if(collection!=null) {
			return collection.cUpdate(key, value);
		}
		else {
			collection = new DelugeHashMap<>();
			collection.cUpdate(key, value);
		}
		return null;
	}
	

	public DelugeObject cValues() {
		return collection != null?collection.cValues():new DelugeCollection(new DelugeArrayList<>());
	}
	
	public DelugeCollection cSort() {
		return cSort(DelugeBoolean.TRUE);
	}
	
	/**
	 * Returns null when there is no backing, not an empty list as cDistinct does. Otherwise it
	 * wraps the sorted DelugeArrayList.
	 */
	public DelugeCollection cSort(DelugeBoolean sortOrder) {
		return collection != null?new DelugeCollection(collection.cSort(customComparator(sortOrder))):null;
	}
	
	public DelugeCollection cSortByKey() {
		return cSortByKey( DelugeBoolean.TRUE);
	}

	public DelugeCollection cSortByKey(DelugeObject sortOrder) {
		return collection != null?collection.cSortByKey(sortOrder):null;
	}

	/**
	 * Only a DelugeBoolean order is accepted (true ascending, false descending); anything else
	 * throws. Two values compare only if they share a simple class name of DelugeNumber,
	 * DelugeText or DelugeBoolean, and every other pairing returns 0. Example: in descending order
	 * with numbers 2 and 5, the comparison is negative, negation makes it positive, and 5 sorts
	 * first. Booleans order false before true when ascending.
	 */
	public static Comparator<Object> customComparator(Object sortOrder) {
	    if (sortOrder instanceof DelugeBoolean) {
	        boolean ascending = (boolean) ((DelugeBoolean) sortOrder).getJavaObject();
	        return new Comparator<Object>() {
	            @Override
	            public int compare(Object obj1, Object obj2) {
	                String class1 = obj1.getClass().getSimpleName();
	                String class2 = obj2.getClass().getSimpleName();
	                if (!class1.equals(class2)) {
	                    return 0; // unsupported comparison  
	                }
					int comparison = 0;
	                switch (class1) {
	                    case "DelugeNumber":
	                        comparison = ((DelugeNumber) obj1).getDecimalValue().compareTo(((DelugeNumber) obj2).getDecimalValue());
	                        break;
	                    case "DelugeText":
	                        comparison = ((DelugeText) obj1).getTextValue().compareTo(((DelugeText) obj2).getTextValue());
	                        break;
	                    case "DelugeBoolean":
	                        comparison = ((Boolean)((DelugeBoolean) obj1).getJavaObject()).compareTo((Boolean)((DelugeBoolean) obj2).getJavaObject());
	                        break;
					default:
						break;
	                }
	                return ascending ? comparison : -comparison;
	            }
	        };
	    }
	    throw new DelugeException("Unsupported Datatypes");										 
	}
	
	public int cIndexOf(DelugeObject value) {
        // Gives -1 when there is no backing.
        return collection!=null ? collection.cIndexOf(value) : -1;
    }

    public int cLastIndexOf(DelugeObject value) {
        return collection!=null ? collection.cLastIndexOf(value) : -1;
    }

    /**
     * The end defaults to the current size, which is 0 when there is no backing. With size 5 and
     * start 2 this calls cSubList(2, 5), and the result is wrapped again through the
     * DelugeCollection constructor, which shares the backing and records creation memory once
     * more.
     */
    public DelugeCollection cSubList(DelugeObject startIndex){
        return new DelugeCollection(cSubList(startIndex, 
							(DelugeNumber.getValueFromJavaObject(Integer.valueOf(collection != null ? collection.cSize() : 0))))
				);
    }

    public DelugeCollection cSubList(DelugeObject startIndex, DelugeObject endIndex){
        return collection != null ? collection.cSubList(startIndex, endIndex) : new DelugeCollection(new DelugeArrayList<>());
    }

    /**
     * Each numeric aggregate below returns null when there is no backing.
     */
    public DelugeNumber cLargest(){
        return collection != null ? collection.cLargest() : null;
    }

    public DelugeNumber cSmallest(){
        return collection != null ? collection.cSmallest() : null;
    }

    public DelugeNumber cNthLargest(DelugeObject n){
        return collection != null ? collection.cNthLargest(n) : null;
    }

    public DelugeNumber cNthSmallest(DelugeObject n){
        return collection != null ? collection.cNthSmallest(n) : null;
    }

    public DelugeNumber cAverage(){
        return collection != null ? collection.cAverage() : null;
    }

    public DelugeNumber cMedian(){
        return collection != null ? collection.cMedian() : null;
    }
		
	@Override
	public void addObjectCreationMemory() {
		collection.creationMemoryForCollection();
	}

	
	private void insertMemoryForCollection() {
		collection.insertMemoryForCollection();
	}

	@Override
	public @NonNull String getTextValue() {
		return toString();
	}

	@Override
	public OperationUtil.KeyValueIteratorOperation.DelugeKeyValueIterator getDelugeKeyValueIterator() {
		return collection != null?collection.getDelugeKeyValueIterator():new EmptyIterator();
	}

	@Override
	public OperationUtil.ValueIteratorOperation.DelugeValueIterator getDelugeValueIterator() {
		return collection != null?collection.getDelugeValueIterator():new EmptyIterator();
	}

	/**
	 * hasNext is always false, and getNextKeyValue throws while getNextValue returns null, so
	 * callers must check hasNext first.
	 */
	public static class EmptyIterator implements OperationUtil.ValueIteratorOperation.DelugeValueIterator,
			OperationUtil.KeyValueIteratorOperation.DelugeKeyValueIterator {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Map.@NonNull Entry<@NonNull DelugeObject, @NonNull DelugeObject> getNextKeyValue() {
			throw new DelugeAdminException("No more elements to iterate");
		}

		@Override
		public DelugeObject getNextValue() {
            return null;
		}

	}
	
	/**
	 * Read-only entry: setValue always throws DelugeAdminException.
	 */
	public static class SimpleKeyValue implements Map.Entry<DelugeObject, DelugeObject>
	{
		DelugeObject key;
		DelugeObject value;
		
		public SimpleKeyValue(DelugeObject key, DelugeObject value)
		{
			this.key = key;
			this.value = value;
		}
		
		@Override
		public DelugeObject getKey() {
			return key;
		}

		@Override
		public DelugeObject getValue() {
			return value;
		}

		@Override
		public DelugeObject setValue(DelugeObject value) {
			throw new DelugeAdminException("Unsupported Operation");
		}
		
	}
	
	/**
	 * Tests values, not keys, so for a map "x in m" searches m's values. A null backing gives
	 * FALSE.
	 */
	@OperationReturnType(inputClasses = {DelugeObject.class}, returnClasses = {DelugeBoolean.class})
	@Override
	public DelugeObject in(DelugeObject rhs) {
		return collection != null?(collection.cContainsValue(rhs)?DelugeBoolean.TRUE:DelugeBoolean.FALSE):DelugeBoolean.FALSE;
	}
	
	@OperationReturnType(inputClasses = {DelugeObject.class}, returnClasses = {DelugeBoolean.class})
	@Override
	public DelugeObject notIn(DelugeObject rhs)	{
		return ((DelugeBoolean)in(rhs)).not();
	}
	
	/**
	 * Compares backing references, not contents. Two wrappers sharing one backing give TRUE, two
	 * separately built collections with equal elements give FALSE, and two wrappers with null
	 * backings give TRUE.
	 */
	@Override
	public DelugeObject isEquals(DelugeObject rhs) {
		if(rhs instanceof DelugeCollection) {
			return ((DelugeCollection)rhs).collection == collection ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		return DelugeBoolean.FALSE;
	}

	@Override
	public DelugeObject isNotEquals(DelugeObject rhs) {
		return ((DelugeBoolean)isEquals(rhs)).not();
	}
	
	public static final String DISPLAY_NAME = "'Collection'";
	/**
	 * typecast sends String and DelugeText through the string constructor, so the text must start
	 * with "{" or "[", and rethrows a parse failure as IllegalArgumentException. Every other value
	 * goes through the Object constructor, so a DelugeCollection value shares its backing.
	 * canTypeCastFrom matches exact Class objects only.
	 */
	public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {
		@Override
		public List<String> getDataTypeAliases() {
			return List.of("collection");
		}
		
		@Override
		public String getDataTypeDisplayName() {
			return DISPLAY_NAME;
		}
		
		@Override
	    public boolean canTypeCastFrom(Class<?> class1) {
	        return (class1 == String.class || class1 == Map.class || class1 == List.class ||
	                class1 == DelugeText.class || class1 == DelugeCollection.class ||
	                class1 == KeyValueObject.class || class1 == DelugeObject.class);

	    }
		
		@Override
		public DelugeObject typecast(Object value) {
			try {
				return value instanceof String || value instanceof DelugeText ? new DelugeCollection(value.toString()) : new DelugeCollection(value);
			} catch (CollectionException ex) {
				throw new IllegalArgumentException(ex);
			}
		}
	};

	@Override
	public int memSize() {
		return cSize() * MEMORY_BYTES_PER_ELEMENT;
	}

	
	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		visitedObjectList.add(this);
		if(collection==null) {
			return 0;
		}
		return collection.recalculateMemoryForCollection(visitedObjectList);
	}
	
	@Override
	public @NonNull Object getJavaObject() {
		// With no backing, an empty HashMap is returned even though the collection might later be
		// created as a list.
		if(collection!=null) {
			return collection.getJavaObject();
		}
		return new HashMap<>();
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.COLLECTION;
	}

	@Override
	public DelugeObject duplicate() {
		return null;
	}
}
