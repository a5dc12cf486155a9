/*
 * Defines the contract each backing list or map meets, so DelugeCollection can forward operations
 * without knowing which kind it holds. Along with the query and mutation methods, it inherits
 * value and key-value iteration from OperationUtil and adds three memory-accounting hooks:
 * creation memory, insert memory and a full recount over a visited set. Distinct, sort and
 * intersect return a DelugeArrayList, while copy, key, value and slice operations return a wrapped
 * DelugeCollection.
 */
package com.zoho.deluge.v2.core.object.collection;

import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Comparator;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DelugeCollectionInterface extends OperationUtil.ValueIteratorOperation,
		OperationUtil.KeyValueIteratorOperation {

	public DelugeCollection cReverse();

	public DelugeCollection cGetKeys();

	public void cDeleteAll(DelugeObject coll);

	public void cDeleteKeys(DelugeObject coll);

	public DelugeObject cDeleteKey(DelugeObject key);

	public DelugeObject cDelete(DelugeObject value);

	public void cClear();

	public boolean cContainsKey(DelugeObject key);

	public boolean cContainsValue(DelugeObject value);

	public DelugeObject cGet(DelugeObject key);

	public DelugeObject cGetKey(DelugeObject value);

	public DelugeObject cGetLastKey(DelugeObject value);

	public void cInsert(DelugeObject val);

	public void cInsertAll(DelugeObject arg);

	public DelugeArrayList<@NonNull DelugeObject> cDistinct();

	public DelugeArrayList<@NonNull DelugeObject> cSort(Comparator<Object> comparator);

	public DelugeArrayList<@NonNull DelugeObject> cIntersect(DelugeCollection coll);

	/**
	 * Returns a boxed Boolean, which DelugeCollection.cIsEmpty unboxes.
	 */
	public Boolean cIsEmpty();

	public int cSize();

	public DelugeObject cUpdate(DelugeObject key, DelugeObject value);

	public DelugeCollection cDuplicate(DelugeObject fromIndex);

	public DelugeCollection cDuplicate(DelugeObject fromIndex, DelugeObject endIndex);
	
	public DelugeCollection cValues();

	public DelugeCollection cSortByKey(DelugeObject sortOrder);


    public int cIndexOf(DelugeObject value);

    public int cLastIndexOf(DelugeObject value);

    public DelugeCollection cSubList(DelugeObject startIndex, DelugeObject endIndex);

    public DelugeNumber cLargest();

    public DelugeNumber cSmallest();

    public DelugeNumber cNthLargest(DelugeObject n);

    public DelugeNumber cNthSmallest(DelugeObject n);

    public DelugeNumber cAverage();

    public DelugeNumber cMedian();
	/**
	 * Plain Java view of the contents, returned by DelugeCollection.getJavaObject.
	 */
	public @NonNull Object getJavaObject();
	
	public void creationMemoryForCollection();
	public void insertMemoryForCollection();

	/**
	 * The visited set is shared across the whole walk, and DelugeCollection adds itself before
	 * calling. The returned byte count becomes its referred memory.
	 */
	public int recalculateMemoryForCollection(Set<DelugeObject> visitedObjectList);


}
