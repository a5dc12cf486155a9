/*
 * Wraps an insertion-ordered map of Deluge values so that it can act as a Deluge collection. It
 * can be built from another map or parsed from brace-delimited text through DelugeTokenizer, and
 * it prints itself back in the same shape. The c-prefixed methods carry out the collection
 * operations: lookups by key or value, deletes, inserts, sorts, reversal and copies. Most of them
 * also report item counts and reference memory to the per-thread UsageHolder. A lazily built
 * plain-Java copy of the contents is cached in javaObject, and most mutators clear it by calling
 * clearJavaObjectCache so that the next getJavaObject call rebuilds it.
 */
package com.zoho.deluge.v2.core.object.collection;

import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.KeyValueObject;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * LinkedHashMap is an implementation class of java.util.Map interface. LinkedHashMap is
 * order preservable collection class which persists Key and value pairs.
 *
 * @see com.zoho.deluge.v2.core.object.util.DelugeObject
 * @see java.util.Map
 */
public class DelugeHashMap<K extends DelugeObject, V extends DelugeObject> extends LinkedHashMap<K, V> implements OperationUtil.ValueIteratorOperation, OperationUtil.KeyValueIteratorOperation,DelugeCollectionInterface {

    private static final Logger LOGGER = Logger.getLogger(DelugeHashMap.class.getName());
    private static final long serialVersionUID = 2534279652887700985L;


    /**
     * Creates an empty map.
     */
    public DelugeHashMap() {
        super();
    }

    /**
     * Creates a map from a Map.
     *
     * @param mapValue map object
     */
    public DelugeHashMap(Map<K, V> mapValue) {
        super(mapValue);
    }

    /**
     * Creates a map from a JSON-like String.
     *
     * @param mapString     String of JSONObject
     * @throws CollectionException when string cannot be converted or evaluated to JSON
     */
    public DelugeHashMap(String mapString) throws CollectionException {
        this(new DelugeTokenizer(mapString));
    }

    /**
     * Creates a map from an DelugeTokenizer.
     *
     * @param mapTokener     DelugeTokenizer object
     * @throws CollectionException when string cannot be converted or evaluated to JSON
     */
    public DelugeHashMap(DelugeTokenizer mapTokener) throws CollectionException {
        this();
        // The first significant character must open the object, so input such as "a:1}" fails here
        // before anything is put into the map.
        if (mapTokener.nextClean() != '{') {
            throw new CollectionException("A JSONObject text must begin with '{'");
        }
        for (;;) {
            char c = mapTokener.nextClean();
            switch (c) {
            // A zero character means the tokenizer ran out of input before a closing brace was
            // found.
            case 0:
                throw new CollectionException("A JSONObject text must end with '}'");
            case '}':
                return;
            default:
                // The character just read starts the key, so it is pushed back so that nextValue
                // can read the key whole.
                mapTokener.back();
                DelugeObject key = mapTokener.nextValue(SPECIAL_CHARACTERS);
                // The key is followed by ':' or '='.
                c = mapTokener.nextClean();
                if (c != ':' && c != '=') {
                    throw new CollectionException("Expected a ':' after a key");
                }
                // Keys and values are cast without checks to the map's type parameters, and a
                // repeated key overwrites the earlier value. For example, "{a:1,a:2}" ends with a
                // single entry whose value is 2.
                put((K)key, (V)mapTokener.nextValue(SPECIAL_CHARACTERS));
                // Pairs are separated by ','. We will also tolerate ';'.
                switch (mapTokener.nextClean()) {
                case ';':
                case ',':
                    // A separator followed directly by a closing brace ends the parse, so a
                    // trailing separator is accepted. "{a:1; b=2,}" yields the two entries a and
                    // b.
                    if (mapTokener.nextClean() == '}') {
                        return;
                    }
                    mapTokener.back();
                    break;
                case '}':
                    return;
                default:
                    throw new CollectionException("Expected a ',' or '}'");
                }
            }
        }
    }

    /**
     * Holds the punctuation the parser above works with, plus the quote and the opening brace, and
     * is handed to nextValue for every key and every value.
     */
    public static final String SPECIAL_CHARACTERS = ",:}\"{;=";

    /**
     * Returns this object as a human-readable JSON string.
     *
     * @return a human-readable JSON string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        this.toString(sb);
        return sb.toString();
    }


    /**
     * Returns this object as a human-readable JSON string and appending in the passed StringBuilder.
     *
     */
    public void toString(StringBuilder sb) {
        // Entries are written in insertion order as key:value with no spaces. If a
        // ClassCastException occurs, it is logged and swallowed, and whatever was appended before
        // it stays in sb.
        try {
            sb.append('{');

            boolean notFirst = false;
            for ( Map.Entry<K, V> x : entrySet() ) {
                if (notFirst) {
                    sb.append(',');
                }
                DelugeTokenizer.valueToString(x.getKey(), sb);
                sb.append(':');
                DelugeTokenizer.valueToString(x.getValue(), sb);
                notFirst = true;
            }

            sb.append('}');

            // The length limit is checked against the whole builder, including any text the caller
            // had already put in sb, and only after the map has been written.
            UsageHolder.USAGE.get().getLimitationHandler().checkMaxStringCharacterAllowed(sb.length());
        }catch(ClassCastException e) {
            LOGGER.log(Level.SEVERE, "Error while typecasiting a tshashmap to string", e);
        }
    }
    public static DelugeHashMap<DelugeObject, DelugeObject> getInstance(Map<DelugeObject,DelugeObject> mapValue) {
        // An existing DelugeHashMap is returned as the same instance, so changes made through the
        // result affect the argument. Any other map is copied into a new instance.
        return mapValue instanceof DelugeHashMap ? (DelugeHashMap)mapValue : new DelugeHashMap<DelugeObject, DelugeObject>(mapValue);

    }

    public static DelugeHashMap<DelugeObject, DelugeObject> getInstance(String s) throws CollectionException {

        return new DelugeHashMap<DelugeObject, DelugeObject>(s);

    }

    /**
     * Sorting collection based on its values
     *
     * @param customComparator custom comparator to sort values
     * @return sorted collection based on values
     */
    public DelugeArrayList<@NonNull DelugeObject> cSort(Comparator<Object> customComparator) {
        // Sorts the values, then for each sorted value claims the first unclaimed key whose
        // current value equals it. Each claimed key is removed from both the map and the working
        // key list, so equal values map to distinct keys. For example, {a:3, b:1, c:3} gives the
        // order b, a, c. Putting the claimed entries back reorders this map by value, and the
        // sorted values are returned as a list.
        List mapKeys = new ArrayList(this.keySet());
        List mapValues = new ArrayList(this.values());

        Collections.sort(mapValues, customComparator);

        DelugeHashMap sortedMap = new DelugeHashMap();
        Iterator valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            Object val = valueIt.next();
            Iterator keyIt = mapKeys.iterator();
            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                Object comp1 = this.get(key);
                Object comp2 = val;
                // comp1 is read from the map itself, so a key that was already removed is never
                // matched again. Its removal from mapKeys also shortens the inner scan for the
                // values that follow.
                if (comp1.equals(comp2)) {
                    this.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put(key, val);
                    break;
                }
            }
        }
        this.putAll(sortedMap);
        return new DelugeArrayList(new ArrayList<DelugeObject>(sortedMap.values()));
    }

    /**
     * Sorting collection based on keys
     *
     * @param customComparator custom comparator to sort collection
     * @return sorted collection
     */
    public DelugeHashMap<?, ?> _sortkey(Comparator<?> customComparator) {
        // Only the keys are sorted, with the caller's comparator. This map keeps its own order,
        // and a new map built in sorted key order is returned.
        List mapKeys = new ArrayList(this.keySet());
        Collections.sort(mapKeys, customComparator);
        LinkedHashMap sortedMap = new LinkedHashMap();
        for (Object key : mapKeys) {
            sortedMap.put(key, this.get(key));
        }
        clearJavaObjectCache();
        // sortedMap is a plain LinkedHashMap, so getInstance copies it into a new DelugeHashMap.
        return DelugeHashMap.getInstance(sortedMap);
    }

    /**
     * delete items at corresponding keys
     *
     * @param keys key
     */
    public void cDeleteKeys(DelugeObject keys) {
        // Accepts only a DelugeCollection whose underlying object is a List. Anything else,
        // including a null underlying object, raises "Unsupported Datatypes". Keys that are not
        // present are skipped without error.
        DelugeCollectionInterface coll = null;

        if (keys instanceof DelugeCollection) {
            coll = ((DelugeCollection) keys).getObj();
        }

        if (coll instanceof List) {
            for (int i = ((List) coll).size() - 1; i >= 0; i--) {
                remove(((List) coll).get(i));
                clearJavaObjectCache();
            }
        }
        else {
            throw new DelugeException("Unsupported Datatypes");
        }
    }

    /**
     * Get distinct values from collection
     *
     * @return distinct values
     */
    public DelugeArrayList<@NonNull DelugeObject> cDistinct() {
        // The values go through a LinkedHashSet, so duplicates are dropped by equals and the first
        // occurrences keep their insertion order. For example, values 1, 2, 1 give [1, 2].
        Collection<V> values = values();
        return new DelugeArrayList(new LinkedHashSet(values));
    }

    /**
     * Delete value at corresponding key
     *
     * @param key key
     * @return deleted value
     */
    public DelugeObject cDeleteKey(DelugeObject key) {
        // Returns the removed value, or null when the key was absent.
        clearJavaObjectCache();
        return remove(key);
    }

    /**
     * Clear collection
     */
    public void cClear() {
        this.clear();
        clearJavaObjectCache();
    }

    /**
     * Returns true if collection contains key
     *
     * @param key key
     * @return boolean
     */
    public boolean cContainsKey(DelugeObject key) {
        return this.containsKey(key);
    }

    /**
     * Returns true if collection contains value
     *
     * @param value value
     * @return boolean
     */
    public boolean cContainsValue(DelugeObject value) {
        return this.containsValue(value);
    }

    /**
     * Delete first entry with the given value
     *
     * @param value value
     * @return key of the deleted entry
     */
    public DelugeObject cDelete(DelugeObject value) {

        // The scan returns as soon as it finds a match, so the removal never feeds back into the
        // iterator that is still walking the entry set. Only the first key in insertion order is
        // deleted. Returns null when no value matches.
        for ( Map.Entry<K, V> x : entrySet() ) {
            if (x.getValue() == value
                    || (x.getValue() != null && x.getValue().equals(value)))
            {
                this.remove(x.getKey());
                clearJavaObjectCache();
                return x.getKey();
            }
        }

        return null;
    }

    /**
     * delete items with the given values
     *
     * @param keys values to delete
     */
    public void cDeleteAll(DelugeObject keys) {

        // values().removeAll removes every entry whose value equals any element of the list, not
        // only the first one. For example, {a:1, b:2, c:1} minus [1] leaves {b:2}.
        DelugeCollectionInterface collection = null;

        if (keys instanceof DelugeCollection) {
            collection = ((DelugeCollection) keys).getObj();
        }


        if (collection instanceof List) {
            this.values().removeAll((List) collection);
            clearJavaObjectCache();
        }
        else {
            throw new DelugeException("Unsupported Datatypes");
        }
    }

    /**
     * Get Value at corresponding key
     *
     * @param key key
     * @return value
     */
    public DelugeObject cGet(DelugeObject key) {
        DelugeObject value = this.get(key);
        // An absent key and a key mapped to null both come back as DelugeObject.NULL, so callers
        // cannot tell the two cases apart.
        return value != null ? value : DelugeObject.NULL;
    }

    /**
     * Get Key at corresponding value
     *
     * @param value value
     * @return key
     */
    public DelugeObject cGetKey(DelugeObject value) {
        // Walks the entries in insertion order and returns the first key whose value matches,
        // compared by identity or equals. Returns null when no value matches.
        Iterator<Map.Entry<K,V>> entrySet = entrySet().iterator();
        while(entrySet.hasNext()) {
            Map.Entry<K,V> entry =  entrySet.next();
            if(value == entry.getValue() || (value != null && value.equals(entry.getValue()))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Get Last Key at corresponding value
     *
     * @param value value
     * @return key
     */
    public DelugeObject cGetLastKey(DelugeObject value) {
        // Scans every entry and keeps overwriting ret, so the last matching key in insertion order
        // is returned. For {a:1, b:1}, looking up 1 gives b.
        Iterator<Map.Entry<K,V>> entrySet = entrySet().iterator();
        DelugeObject ret = null;
        while(entrySet.hasNext()) {
            Map.Entry<K,V> entry =  entrySet.next();
            if(value == entry.getValue() || (value != null && value.equals(entry.getValue()))) {
                ret = entry.getKey();
            }
        }
        return ret;
    }

    /**
     * Insert value to collection
     *
     * @param value value
     */
    public void cInsert(DelugeObject value) {
        if (!(value instanceof KeyValueObject)) {
            throw new DelugeException("Unsupported Datatypes");
        }
        // The limit is checked against size+1 even when the key already exists and the insert will
        // not grow the map.
        UsageHolder.USAGE.get().getLimitationHandler().checkMaxItemsInCollectionAllowed(this.size()+1);
        // A pair whose key or value is DelugeObject.NULL is not stored. The cache is still
        // cleared, and the usage is still increased, in that case.
        if (((KeyValueObject) value).getKey() != DelugeObject.NULL && ((KeyValueObject) value).getValue() != DelugeObject.NULL) {
            // A non-null result from put means an existing value was replaced. Its memory can no
            // longer be counted by increments, so a recalculation is flagged.
            if(put((K) ((KeyValueObject) value).getKey(), (V) ((KeyValueObject) value).getValue()) != null) {
                UsageHolder.getInstance().setMemoryRecalculateFlag();
            }
        }
        clearJavaObjectCache();
        UsageHolder.USAGE.get().increaseRefereceMemoryByCount(2);
    }

    /**
     * insert collection to collection
     *
     * @param collection collection
     */
    public void cInsertAll(DelugeObject collection) {

        DelugeCollectionInterface coll = null;

        if (collection instanceof DelugeCollection) {
            coll = ((DelugeCollection) collection).getObj();
        }


        if (coll instanceof Map) {
            // The limit is checked against the sum of both sizes, which counts overlapping keys
            // twice. The usage is increased only by the real growth, 2 per new key. For example,
            // if this map has 3 entries and the other map has 4 entries with one key in common,
            // the check uses 7, the new size is 6 and usage grows by 2*(6-3)=6.
            UsageHolder.USAGE.get().getLimitationHandler().checkMaxItemsInCollectionAllowed(this.size()+((Map) coll).size());
            int prevSize = cSize();
            this.putAll((Map) coll);
            UsageHolder.USAGE.get().increaseRefereceMemoryByCount(2 * (cSize() - prevSize));
            clearJavaObjectCache();
        }
        else {
            throw new DelugeException("Unsupported Datatypes");
        }
    }

    /** Return only values that are same in two collections.
     *  Note: DelugeHashmap is special case. It compare values between two collections.
     * @param collection collection
     * @return intersect
     */
    public DelugeArrayList<DelugeObject> cIntersect(DelugeCollection collection) {
        // Only values are compared. The result holds each element of the argument, list elements
        // or map values, that equals some value in this map. It keeps the argument's order and its
        // duplicates. A null underlying object gives an empty list.
        DelugeCollectionInterface coll = collection.getObj();
        DelugeArrayList<DelugeObject> intersect = new DelugeArrayList();
        if (coll instanceof DelugeArrayList) {
            for(DelugeObject x : (Iterable<DelugeObject>) (DelugeArrayList) coll) {
                if(this.containsValue(x)) {
                    intersect.add(x);
                }
            }
            UsageHolder.USAGE.get().getLimitationHandler().checkMaxItemsInCollectionAllowed(intersect.size());
            return intersect;
        }
        else if (coll instanceof DelugeHashMap) {
            for(DelugeObject x : (Collection<DelugeObject>) ((DelugeHashMap) coll).values()) {
                if(this.containsValue(x)) {
                    intersect.add(x);
                }
            }
            UsageHolder.USAGE.get().getLimitationHandler().checkMaxItemsInCollectionAllowed(intersect.size());
            return intersect;
        }
        if (coll == null) {
            return intersect;
        }
        throw new DelugeException("Unsupported Datatypes");
    }

    /**
     * Checks whether collection is empty
     *
     * @return boolean
     */
    public Boolean cIsEmpty() {
        return this.isEmpty();
    }

    /**
     * Collection Size
     *
     * @return size
     */
    public int cSize() {
        return this.size();
    }

    /**
     * Update value at corresponding key
     *
     * @param key key
     * @param value value
     * @return old value
     */
    public DelugeObject cUpdate(DelugeObject key, DelugeObject value) {
    	clearJavaObjectCache();
    	// Returns the previous value for the key, or null when the key is new. No collection-size
    	// or memory accounting is done here, unlike in cInsert.
    	return put((K) key, (V) value);	
    }

    /**
     * Duplicate collection
     *
     * @return duplicated collection
     */
    public DelugeCollection cDuplicate(DelugeObject fromIndex) {
        // Builds a deep copy by calling duplicate on each key and each value and inserting every
        // pair through DelugeCollection.cInsert, in insertion order.
        DelugeCollection newMap = new DelugeCollection();
        for (Map.Entry<K, V> entry: this.entrySet()) {
            DelugeObject key = (DelugeObject)entry.getKey();
            DelugeObject value = (DelugeObject)entry.getValue();
            newMap.cInsert(new KeyValueObject(key.duplicate(), value.duplicate()));
        }
        return newMap;
    }

    /**
     * Duplicate collection
     *
     * @return duplicated collection
     */
    public DelugeCollection cDuplicate(DelugeObject fromIndex,DelugeObject toIndex) {
        // Copies the entries in the same way as the one-argument overload: each key and value is
        // duplicated and inserted in insertion order.
        DelugeCollection newMap = new DelugeCollection();
        for (Map.Entry<K, V> entry: this.entrySet()) {
            DelugeObject key = (DelugeObject) entry.getKey();
            DelugeObject value = (DelugeObject) entry.getValue();
            newMap.cInsert(new KeyValueObject(key.duplicate(), value.duplicate()));
        }
        return newMap;
    }

    /**
     * Get "VALUES" of Map
     *
     * @return values of Map
     */
    public DelugeCollection cValues() {
        Collection<V> values = this.values();
        return new DelugeCollection(new DelugeArrayList(values));
    }

    public DelugeCollection cSortByKey(DelugeObject arg) {
    	// The result wraps the new key-sorted map from _sortkey, and this map's order is left
    	// unchanged.
    	return new DelugeCollection((Object) _sortkey(DelugeCollection.customComparator(arg)));
    }

    /**
     * This and the following list-only and numeric operations are not defined for maps, so each of
     * them throws a DelugeException naming the operation.
     */
    public int cIndexOf(DelugeObject value) {
    	throw new DelugeException("IndexOf function can't be applied to Map");
    }

    public int cLastIndexOf(DelugeObject value) {
    	throw new DelugeException("LastIndexOf function can't be applied to Map");
    }

	public DelugeCollection cSubList(
			DelugeObject startIndex,
			DelugeObject endIndex) {
		throw new DelugeException("subList function can't be applied to Map");
	}

	public DelugeNumber cLargest() {
		throw new DelugeException("largest function can't be applied to Map");
	}

	public DelugeNumber cSmallest() {
		throw new DelugeException("smallest function can't be applied to Map");
	}

	public DelugeNumber cNthLargest(DelugeObject n) {
		throw new DelugeException("nthLargest function can't be applied to Map");
	}

	public DelugeNumber cNthSmallest(DelugeObject n) {
		throw new DelugeException("nthSmallest function can't be applied to Map");
	}

	public DelugeNumber cAverage() {
		throw new DelugeException("average function can't be applied to Map");
	}

	public DelugeNumber cMedian() {
		throw new DelugeException("median function can't be applied to Map");
	}

	public DelugeCollection cReverse() {
	    // The entries are copied into a list, and a list iterator is started at its end. Walking
	    // it backwards fills a new map in reverse insertion order, while this map stays unchanged.
	    ListIterator<Map.Entry<K,V>> iter = new ArrayList<Map.Entry<K,V>>(this.entrySet()).listIterator(this.size());
	    DelugeHashMap<DelugeObject,DelugeObject> reverseMap = new DelugeHashMap<DelugeObject,DelugeObject>();
	    while(iter.hasPrevious()){
	        Map.Entry<K,V> eachentry =iter.previous();
	        reverseMap.put(eachentry.getKey(),eachentry.getValue());
	    }
		return new DelugeCollection(reverseMap);
	}

	public DelugeCollection cGetKeys() {
		return new DelugeCollection(new DelugeArrayList(this.keySet()));
	}
	
	/**
	 * Adapts the map's live entry-set iterator to both Deluge iterator interfaces. getNextValue
	 * and getNextKeyValue advance the same underlying iterator, so mixing them skips entries.
	 * Changing the map structurally during iteration makes the LinkedHashMap iterator fail on its
	 * next step.
	 */
	public static class ValueIterator implements OperationUtil.ValueIteratorOperation.DelugeValueIterator, OperationUtil.KeyValueIteratorOperation.DelugeKeyValueIterator {
		Iterator<Map.Entry<?,?>> keyValues;
		ValueIterator(DelugeHashMap l) {
			keyValues = l.entrySet().iterator();
		}
        public boolean hasNext() {
            return keyValues.hasNext();
        }
        
        public DelugeObject getNextValue() {
        	return (DelugeObject) keyValues.next().getValue();
        }
        
        public Map.@NonNull Entry<@NonNull DelugeObject, @NonNull DelugeObject> getNextKeyValue() {
        	Map.Entry<?,?> keyValue = keyValues.next();
        	DelugeObject key = (DelugeObject) keyValue.getKey();
        	DelugeObject value = (DelugeObject) keyValue.getValue();
        	// Returns a new pair object built from the key and value, not the map's own entry.
        	return new DelugeCollection.SimpleKeyValue(key, value);
        }
	}
	
	public OperationUtil.ValueIteratorOperation.DelugeValueIterator getDelugeValueIterator() {
		return new ValueIterator(this);
	}

	@Override
	public OperationUtil.KeyValueIteratorOperation.@NonNull DelugeKeyValueIterator getDelugeKeyValueIterator() {
		return new ValueIterator(this);
	}

    /**
     * Holds the cache of getJavaObject. It is null until the first call and reset to null by
     * clearJavaObjectCache.
     */
    private Map<Object,Object> javaObject;

    @Override
    public @NonNull Map<Object,Object> getJavaObject() {
        if(javaObject == null) {
            try {
                // Each key and value is converted with its own getJavaObject into a HashMap, so
                // the copy does not keep insertion order. If two keys convert to equal Java
                // objects, the later one wins.
                javaObject = new HashMap<Object,Object>();
                for (Map.Entry<K,V> entry : this.entrySet())
                {
                    javaObject.put(entry.getKey().getJavaObject(), entry.getValue().getJavaObject());
                }
            } catch (Exception ex) {
                // If any conversion fails, the partial copy is dropped and the method returns
                // null, so the next call tries the full build again.
                javaObject = null;
                LOGGER.log(Level.WARNING, "Failed to convert DelugeHashMap to javaObject", ex);
            }
        }
        return javaObject;
    }

    @Override
    public void creationMemoryForCollection() {
        // Each entry counts as two references, one for the key and one for the value.
        UsageHolder.USAGE.get().increaseRefereceMemoryByCount(2*this.size());
    }

    @Override
    public void insertMemoryForCollection() {
        UsageHolder.USAGE.get().increaseRefereceMemoryByCount(2);
    }

    @Override
    public int recalculateMemoryForCollection(Set<DelugeObject> visitedObjectList) {
        int currentArrayListMemory = 0;
        for (Map.Entry<K,V> entry : this.entrySet()) {
            // The visited set makes sure a key or value shared across entries or nested
            // collections adds its referred memory only once. The fixed 2 references per entry are
            // still added for every entry.
            if(!visitedObjectList.contains(entry.getKey())) {
                visitedObjectList.add(entry.getKey());
                currentArrayListMemory += entry.getKey().calculateObjectReferedMemory(visitedObjectList);
            }
            if(!visitedObjectList.contains(entry.getValue())) {
                visitedObjectList.add(entry.getValue());
                currentArrayListMemory += entry.getValue().calculateObjectReferedMemory(visitedObjectList);
            }
            UsageHolder.USAGE.get().increaseRefereceMemoryByCount(2);
        }
        return currentArrayListMemory;
    }

    private void clearJavaObjectCache() {
        javaObject = null;
    }
}
