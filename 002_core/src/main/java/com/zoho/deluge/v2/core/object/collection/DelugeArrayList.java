package com.zoho.deluge.v2.core.object.collection;

import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(value = NonNull.class)
public class DelugeArrayList<V extends DelugeObject> extends ArrayList<DelugeObject>
        implements OperationUtil.ValueIteratorOperation, OperationUtil.KeyValueIteratorOperation,
        DelugeCollectionInterface {

  private static final Logger LOGGER = Logger.getLogger(DelugeArrayList.class.getName());
  private static final long serialVersionUID = -1320809158484665909L;
  /**
   * Characters passed to the tokenizer when reading each list element.
   */
  public static final String SPECIAL_CHARACTERS = ",]\"[;";
  /**
   * Transient cache for getJavaObject. It is null after deserialization and after any mutation
   * here, and is rebuilt on demand.
   */
  private transient @Nullable List<Object> javaObject;

  public DelugeArrayList() {
  }

  public DelugeArrayList(Collection<V> collection) {
    super(collection);
  }

  public DelugeArrayList(List<V> listValue) {
    super(listValue);
  }

  public DelugeArrayList(String listString) throws CollectionException {
    this(new DelugeTokenizer(listString));
  }

  public DelugeArrayList(DelugeTokenizer listToken) throws CollectionException {
    this();
    if (listToken.nextClean() != '[') {
      throw new CollectionException("A JSONArray text must start with '['");
    }
    if (listToken.nextClean() != ']') {
      // The first character was not ']', so it is pushed back to be read again as part of the
      // first element.
      listToken.back();
      // Empty slots become DelugeText.EMPTY: "[a,,b]" gives a, EMPTY, b; "[,a]" gives EMPTY, a;
      // "[]" gives no elements.
      while (true) {
        if (listToken.nextClean() == ',') {
          listToken.back();
          add(DelugeText.EMPTY);
        } else {
          listToken.back();
          add(listToken.nextValue(SPECIAL_CHARACTERS));
        }
        switch (listToken.nextClean()) {
          case ',':
            // A comma directly before the closing bracket adds one trailing empty element, so
            // "[a,]" has two elements.
            if (listToken.nextClean() == ']') {
              add(DelugeText.EMPTY);
              return;
            }
            listToken.back();
            break;
          case ']':
            return;
          default:
            throw new CollectionException("Expecting ',' or ']' at " + listToken.getIndex());
        }
      }
    }
  }

  public DelugeArrayList(String[] split) {
    for (String eachElement : split) {
      add(DelugeText.getInstance(eachElement));
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    this.toString(null, sb);
    return sb.toString();
  }

  public void toString(@Nullable String separator, StringBuilder sb) {
    // A null or empty separator falls back to a comma.
    if (separator == null || separator.isEmpty()) {
      separator = ",";
    }
    try {
      int len = this.size();
      sb.append('[');
      if (len > 0) {
        DelugeTokenizer.valueToString(this.get(0), sb);
        for (int i = 1; i < len; i++) {
          sb.append(separator);
          DelugeTokenizer.valueToString(this.get(i), sb);
        }
      }
      sb.append(']');
      // The character limit is checked against the whole builder, including any text the caller
      // appended before this call.
      UsageHolder.USAGE
          .get()
          .getLimitationHandler()
          .checkMaxStringCharacterAllowed(sb.length());
    } catch (ClassCastException e) {
      // On a cast failure the builder keeps whatever was appended so far, without a closing
      // bracket.
      LOGGER.log(Level.SEVERE, "Error while converting a object to string", e);
    }
  }

  public static DelugeArrayList<DelugeObject>getInstance(List<DelugeObject> listValue) {
    // An existing DelugeArrayList is returned as the same instance, not a copy.
    return listValue instanceof DelugeArrayList
        ? (DelugeArrayList<DelugeObject>)listValue
        : new DelugeArrayList<>(listValue);
  }

  public static DelugeArrayList<DelugeObject>getInstance(String s) throws CollectionException {
    return new DelugeArrayList<>(s);
  }

  /**
   * Sort a DelugeArrayList.
   *
   * @param customComparator Comparator for custom sorting
   * @return sorted DelugeArrayList based on value.
   */
  @Override
  public DelugeArrayList<DelugeObject> cSort(Comparator<Object> customComparator) {
    // Sorts a copy, so this list keeps its order.
    List<DelugeObject> retList = new ArrayList<>(this);
    retList.sort(customComparator);
    clearJavaObjectCache();
    return DelugeArrayList.getInstance(retList);
  }

  /**
   * Remove duplicates from a DelugeArrayList
   *
   * @return Distinct elements in a DelugeArrayList.
   */
  @Override
  public DelugeArrayList<DelugeObject> cDistinct() {
    // LinkedHashSet keeps the first occurrence of each value in original order, using element
    // equals and hashCode.
    return new DelugeArrayList<>(new LinkedHashSet<>(this));
  }

  /**
   * Deletes key from the DelugeArrayList based on the index
   * Arguments of this operation should be in DelugeNumber
   * @param argument index of the element to be removed
   * @return the element at the given index
   */
  @Override
  public DelugeObject cDeleteKey(DelugeObject argument) {
    if (!(argument instanceof DelugeNumber)) {
      throw new DelugeException("Unsupported Datatypes");
    }
    return deleteKeyAtIndex((DelugeNumber) argument);
  }

  /**
   * Helper method for deleting elements based on the index
   *
   * @param indexNumber represents the index of the element to be removed
   * @return the element at the given index
   */
  private DelugeObject deleteKeyAtIndex(DelugeNumber indexNumber) {
    long key = indexNumber.getLongValueExact();
    // The range check runs before the int cast, so any key that passes already fits in an int.
    if ((key < 0 || key >= size())) throw new DelugeException("specified index were invalid");
    try {
      clearJavaObjectCache();
      return remove((int) key);
    } catch (IndexOutOfBoundsException ex) {
      throw new DelugeException("specified index were invalid");
    }
  }

  /** Removes all elements available in the DelugeArrayList */
  @Override
  public void cClear() {
    clear();
    clearJavaObjectCache();
  }

  /**
   * Returns true if the specified key is present in the DelugeArrayList
   *
   * @param arg index of the element to be checked for
   * @return true if the index is present in the DelugeArrayList
   */
  @Override
  public boolean cContainsKey(DelugeObject arg) {
    if (!(arg instanceof DelugeNumber)) {
      throw new DelugeException("Unsupported datatypes");
    }
    return containsKeyAtIndex((DelugeNumber) arg);
  }

  /**
   * Helper method for {@link #cContainsKey}
   *
   * @param indexNumber represents index of the element to be checked for
   * @return true if the element is present at the specified index
   */
  private boolean containsKeyAtIndex(DelugeNumber indexNumber) {
    long key = indexNumber.getLongValueExact();
    // Negative or too-large indices report false rather than throwing.
    return (0 <= key && key < size());
  }

  /**
   * Returns true if the specified value is present in the DelugeArrayList
   *
   * @param value the element to be checked for
   * @return true if the element is present in the DelugeArrayList
   */
  @Override
  public boolean cContainsValue(DelugeObject value) {
    return this.contains(value);
  }

  /**
   * Deletes the first occurrence of a value within a DelugeArrayList.
   *
   * @param value The value to be deleted.
   * @return Returns the index at which the deleted value was found.
   */
  @Override
  public DelugeObject cDelete(DelugeObject value) {
    long index = indexOf(value);
    try {
      // indexOf yields -1 for an absent value, and remove(-1) throws, which becomes the not-found
      // error. The int overload is used, so this removes by position, not by value.
      this.remove(Long.valueOf(index).intValue());
      clearJavaObjectCache();
    } catch (IndexOutOfBoundsException ie) {
      throw new DelugeException("The value to be deleted is not found in the collection");
    }
    return DelugeNumber.getInstance(index);
  }

  /**
   * Deletes all occurrences of the values of a list from a DelugeArrayList.
   *
   * @param arg list of elements to be removed
   */
  @Override
  public void cDeleteAll(DelugeObject arg) {
    if (arg instanceof DelugeCollection) {
      DelugeCollectionInterface collection = ((DelugeCollection) arg).getObj();
      if (collection instanceof List) {
        // removeAll drops every occurrence of each listed value. A non-list collection is accepted
        // and changes nothing.
        this.removeAll((List<?>) collection);
        clearJavaObjectCache();
      }
    } else {
      throw new DelugeException("Unsupported Datatypes");
    }
  }

  /**
   * Deletes the key in the DelugeArrayList based on the index of the list
   *
   * @param args List of index to be removed from DelugeArrayList
   */
  @Override
  public void cDeleteKeys(DelugeObject args) {
    if (!(args instanceof DelugeCollection)) {
      throw new DelugeException("Unsupported Datatypes");
    }
    DelugeCollectionInterface keys = ((DelugeCollection) args).getObj();
    if (!(keys instanceof List)) return;
    for (Object indexObj : (List<?>) keys) {

      if (!(indexObj instanceof DelugeNumber)) {
        throw new DelugeException("Unsupported Datatypes");
      }
      // Indices are applied one at a time against the shrinking list, so later ones see shifted
      // positions: keys [0,1] on [a,b,c] remove a, then c, leaving [b]. An out-of-range index is
      // skipped, but a non-number throws after earlier removals have already happened.
      removeAtIndex((DelugeNumber) indexObj);
    }
  }

  /**
   * Helper method for {@link #cDeleteKeys}
   *
   * @param indexNumber index of the element to be removed
   */
  private void removeAtIndex(DelugeNumber indexNumber) {
    long indexValue = indexNumber.getLongValueExact();
    if (indexValue < 0 || indexValue >= size()) {
      return;
    }
    remove((int) indexValue);
    clearJavaObjectCache();
  }

  /**
   * Retrieve the value of a key in a DelugeArrayList
   *
   * @param key The key for which to retrieve the value.
   * @return Returns the value corresponding to the given key.
   * @throws DelugeException If the key is not found in the collection.
   */
  @Override
  public DelugeObject cGet(DelugeObject key) {
    if (key instanceof DelugeNumber) {
      try {
        // A negative or too-large index throws IndexOutOfBoundsException from get, which is
        // reported as an invalid index.
        return get(((DelugeNumber) key).getIntegerValue());
      } catch (IndexOutOfBoundsException ex) {
        throw new DelugeException("specified index were invalid");
      }
    }
    throw new DelugeException("Unsupported Datatypes");
  }

  /**
   * Retrieves the first key of a value in a DelugeArrayList.
   *
   * @param value The value for which to find the first key.
   * @return Returns the first key for which the given value is present, or null if not found.
   */
  @Override
  public @Nullable DelugeObject cGetKey(DelugeObject value) {
    long index = indexOf(value);
    return (index == -1) ? null : DelugeNumber.getInstance(index);
  }

  /**
   * Retrieves the last key of a value in a DelugeArrayList.
   *
   * @param value The value for which to find the last key.
   * @return Returns the last key for which the given value is present, or null if not found.
   */
  @Override
  public @Nullable DelugeObject cGetLastKey(DelugeObject value) {
    long index = lastIndexOf(value);
    return (index == -1) ? null : DelugeNumber.getInstance(index);
  }

  /**
   * Inserts values into a DelugeArrayList.
   *
   * @param value element to be added to the list
   */
  @Override
  public void cInsert(DelugeObject value) {
    // The limit is checked before adding, so if the check throws, the list is left unchanged.
    UsageHolder.USAGE
        .get()
        .getLimitationHandler()
        .checkMaxItemsInCollectionAllowed(this.size() + 1);
    this.add(value);
    UsageHolder.USAGE.get().increaseRefereceMemoryByCount(1);
    clearJavaObjectCache();
  }

  /**
   * Insert all elements available in the given list to DelugeArrayList.
   *
   * @param arg list of elements to be added to the DelugeArrayList
   */
  @Override
  public void cInsertAll(DelugeObject arg) {
    if (arg instanceof DelugeCollection) {
      DelugeCollectionInterface collection = ((DelugeCollection) arg).getObj();
      if (collection instanceof List) {
        // The combined size is checked before any element is added. Reference memory then grows by
        // the count of inserted elements.
        UsageHolder.USAGE
            .get()
            .getLimitationHandler()
            .checkMaxItemsInCollectionAllowed(this.size() + ((List<?>) collection).size());
        this.addAll((List) collection);
        UsageHolder.USAGE.get().increaseRefereceMemoryByCount(collection.cSize());
        clearJavaObjectCache();
      } else {
        throw new DelugeException("Unsupported Datatypes");
      }
    } else {
      throw new DelugeException("Unsupported Datatypes");
    }
  }

  /**
   * Returns the intersection between two DelugeArrayList.
   *
   * @param collection given DelugeCollection to find intersection with the calling list
   * @return a DelugeArrayList containing elements that are common in both DelugeArrayList.
   */
  @Override
  public DelugeArrayList<DelugeObject> cIntersect(DelugeCollection collection) {
    DelugeCollectionInterface coll = collection.getObj();
    DelugeArrayList<DelugeObject> intersect = new DelugeArrayList<>();
    if (coll instanceof DelugeArrayList) {
      // Iterating the argument means order and duplicates follow the argument: this=[1,2] with
      // [2,2,3] gives [2,2]. For a map, its values are tested. A null inner object yields an empty
      // list.
      for (DelugeObject x : (DelugeArrayList<DelugeObject>) coll) {
        if (this.contains(x)) {
          intersect.add(x);
        }
      }
      return intersect;

    } else if (coll instanceof DelugeHashMap) {
      for (DelugeObject x : (Collection<DelugeObject>) ((DelugeHashMap) coll).values()) {
        if (this.contains(x)) {
          intersect.add(x);
        }
      }
      return intersect;
    } else if (coll == null) {
      return intersect;
    }
    throw new DelugeException("Unsupported Datatypes");
  }

  @Override
  public Boolean cIsEmpty() {
    return this.isEmpty();
  }

  @Override
  public int cSize() {
    return this.size();
  }

  /**
   * Update a value of the given key in the DelugeArrayList
   *
   * @param key key of the element to be modified
   * @param value new value to be added at the given index
   * @return It returns an old value of the given key
   */
  @Override
  public DelugeObject cUpdate(DelugeObject key, DelugeObject value) {
    if (key instanceof DelugeNumber) {
      try {
        clearJavaObjectCache();
        // The cache is cleared before set, so it is rebuilt later even if set throws for a bad
        // index.
        return set(((DelugeNumber) key).getIntegerValue(), value);
      } catch (IndexOutOfBoundsException ex) {
        throw new DelugeException(
            "The keys is not found in the collection that has to be updated");
      }
    }
    throw new DelugeException("The keys is not found in the collection that has to be updated");
  }

  /**
   * Duplicates the elements of the list, passing the list size as the end index.
   *
   * @param fromIndex index from which the elements should be duplicated
   * @return a new collection with duplicated elements
   */
  @Override
  public DelugeCollection cDuplicate(DelugeObject fromIndex) {
    return new DelugeCollection(
        this.cDuplicate(
            fromIndex,
            DelugeNumber.getValueFromJavaObject(Integer.valueOf(this.cSize()))));
  }

  /**
   * Duplicates every element of the list into a new collection; the index arguments do not
   * limit the copy.
   *
   * @param fromIndex start index
   * @param endIndex end index
   * @return a new collection with duplicated elements
   */
  @Override
  public DelugeCollection cDuplicate(DelugeObject fromIndex, DelugeObject endIndex) {
    DelugeCollection newList = new DelugeCollection();
    for (DelugeObject obj : this) {
      // Each element is duplicated, so the new collection does not share element objects with this
      // one.
      newList.cInsert(obj.duplicate());
    }
    return newList;
  }

  @Override
  public DelugeCollection cValues() {
    return new DelugeCollection(this);
  }

  /**
   * This operation is not supported for DelugeArrayList
   *
   * @param arg value to be sorted with key for a elements
   */
  @Override
  public DelugeCollection cSortByKey(DelugeObject arg) {
    throw new DelugeException("SortBy Key function can't be applied to list");
  }

  @Override
  public int cIndexOf(DelugeObject value) {
    return this.indexOf(value);
  }

  @Override
  public int cLastIndexOf(DelugeObject value) {
    return this.lastIndexOf(value);
  }

  @Override
  public DelugeCollection cSubList(DelugeObject startIndex, DelugeObject endIndex) {
    if (startIndex instanceof DelugeNumber && endIndex instanceof DelugeNumber) {
      try {
        return new DelugeCollection(
            new DelugeArrayList<>(
                this.subList(
                    ((DelugeNumber) startIndex).getIntegerValue(),
                    ((DelugeNumber) endIndex).getIntegerValue())));
      } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
        throw new DelugeException("Specified index values were invalid");
      }
    } else {
      throw new DelugeException("Unsupported datatypes");
    }
  }

  @Override
  public DelugeNumber cLargest() {
    try {
      // Every element must be a DelugeNumber, otherwise the cast fails and is reported as a
      // DelugeException. An empty list reaches orElseThrow. Comparison uses the decimal value.
      double largest =
          this.stream()
              .map(DelugeNumber.class::cast) // Assume elements are DelugeNumber type
              .max(Comparator.comparing(DelugeNumber::getDecimalValue)) // Compare by decimalValue
              .map(DelugeNumber::getDecimalValue)
              .orElseThrow(() -> new DelugeException("Can't able to find largest element"));
      return integerCheck(largest);
    } catch (ClassCastException ex) {
      throw new DelugeException("Invalid datatypes found while finding the largest element");
    }
  }

  @Override
  public DelugeNumber cSmallest() {
    try {
      double smallest =
          this.stream()
              .map(DelugeNumber.class::cast) // Assume elements are DelugeNumber type
              .min(Comparator.comparing(DelugeNumber::getDecimalValue)) // Compare by decimalValue
              .map(DelugeNumber::getDecimalValue)
              .orElseThrow(() -> new DelugeException("Can't able to find smallest element"));
      return integerCheck(smallest);
    } catch (ClassCastException ex) {
      throw new DelugeException("Invalid datatypes found while finding the smallest element");
    }
  }

  @Override
  public DelugeNumber cNthLargest(DelugeObject value) {
    if (value instanceof DelugeNumber) {
      int n = ((DelugeNumber) value).getIntegerValue();
      if (n <= 0) {
        throw new DelugeException("Invalid n value found");
      }
      try {
        double nthLargest =
            this.stream()
                .map(DelugeNumber.class::cast)
                .sorted(
                    Comparator.comparing(DelugeNumber::getDecimalValue)
                        .reversed()) // Sort in descending order
                .skip(n - 1L) // Skip the first n-1 largest elements
                .findFirst() // Get the nth largest element
                .map(DelugeNumber::getDecimalValue)
                .orElseThrow(() -> new DelugeException("Can't able to find nth largest element"));
        return integerCheck(nthLargest);
      } catch (ClassCastException ex) {
        throw new DelugeException(
            "Invalid datatypes found while finding the nth largest element");
      }
    } else {
      throw new DelugeException("Unsupported datatypes");
    }
  }

  @Override
  public DelugeNumber cNthSmallest(DelugeObject value) {
    if (value instanceof DelugeNumber) {
      int n = ((DelugeNumber) value).getIntegerValue();
      if (n <= 0) {
        throw new DelugeException("Invalid n value found");
      }
      try {
        double nthSmallest =
            this.stream()
                .map(DelugeNumber.class::cast)
                .sorted(
                    Comparator.comparing(
                        DelugeNumber::getDecimalValue)) // Sort in ascending order
                .skip(n - 1L) // Skip the first n-1 smallest elements
                .findFirst() // Get the nth smallest element
                .map(DelugeNumber::getDecimalValue)
                .orElseThrow(
                    () -> new DelugeException("Can't able to find nth smallest element"));
        return integerCheck(nthSmallest);
      } catch (ClassCastException ex) {
        throw new DelugeException(
            "Invalid datatypes found while finding the nth smallest element");
      }
    } else {
      throw new DelugeException("Unsupported datatypes");
    }
  }

  @Override
  public DelugeNumber cAverage() {
    try {
      double average =
          this.stream()
              .map(DelugeNumber.class::cast)
              .mapToDouble(DelugeNumber::getDecimalValue)
              .average()
              .orElseThrow(() -> new DelugeException("Can't able to find average"));
      return integerCheck(average);
    } catch (ClassCastException ex) {
      throw new DelugeException("Invalid datatypes found while calculating average");
    }
  }

  @Override
  public DelugeNumber cMedian() {
    try {
      List<DelugeNumber> sortedList =
          this.stream()
              .map(DelugeNumber.class::cast) // Assume elements are DelugeNumber type
              .sorted(Comparator.comparing(DelugeNumber::getDecimalValue)) // Sort based on value
              .collect(Collectors.toList());
      int size = sortedList.size();
      if (size == 0) {
        throw new DelugeException("No numbers were found to calculate median");
      } else if (size % 2 == 1) {
        // An odd count returns the middle element itself, without integerCheck.
        return sortedList.get(size / 2);
      } else {
        DelugeNumber leftMiddle = sortedList.get(size / 2 - 1);
        DelugeNumber rightMiddle = sortedList.get(size / 2);
        // With an even count the two middle values are averaged: [1,2,3,4] gives 2.5, and [1,3]
        // gives 2.0, which integerCheck turns into 2.
        double medianValue = (leftMiddle.getDecimalValue() + rightMiddle.getDecimalValue()) / 2.0;
        return integerCheck(medianValue);
      }
    } catch (ClassCastException ex) {
      throw new DelugeException("Invalid datatypes found while calculating the median");
    }
  }

  private DelugeNumber integerCheck(double value) {
    // Whole results within int range come back as an int-backed number (7.0 becomes 7), larger
    // whole results within long range as a long-backed number, and fractional ones stay
    // decimal (2.5). NaN and infinities fail the test and stay decimal.
    if (value % 1 == 0 && value == (int) value) {
      return DelugeNumber.getValueFromJavaObject((int) value);
    } else if (value % 1 == 0 && value == (long) value) {
      return DelugeNumber.getInstance((long) value);
    } else {
      return DelugeNumber.getValueFromJavaObject(value);
    }
  }

  @Override
  public DelugeCollection cReverse() {
    // Reverses a copy, so this list keeps its order.
    DelugeArrayList<DelugeObject> reverseList = new DelugeArrayList<>(this);
    Collections.reverse(reverseList);
    return new DelugeCollection(reverseList);
  }

  @Override
  public DelugeCollection cGetKeys() {
    long counter = 0;
    DelugeArrayList<DelugeObject> temp = new DelugeArrayList<>();
    for (Object i : this) {
      temp.add(DelugeNumber.getInstance(counter++));
    }
    return new DelugeCollection(temp);
  }

  public static class ValueIterator
      implements OperationUtil.ValueIteratorOperation.DelugeValueIterator,
          OperationUtil.KeyValueIteratorOperation.DelugeKeyValueIterator {
    int index = 0;
    Iterator<?> iter;

    ValueIterator(DelugeArrayList<?> l) {
      iter = l.iterator();
    }

    @Override
    public boolean hasNext() {
      return iter.hasNext();
    }

    @Override
    public DelugeObject getNextValue() {
      index++;
      return (DelugeObject) iter.next();
    }

    @Override
    public Map.Entry<DelugeObject, DelugeObject> getNextKeyValue() {
      // The key is read before getNextValue advances the index, so keys run 0, 1, 2 and match cGet
      // positions.
      DelugeNumber key = DelugeNumber.getValueFromJavaObject(this.index);
      DelugeObject value = this.getNextValue();
      return new DelugeCollection.SimpleKeyValue(key, value);
    }
  }

  @Override
  public OperationUtil.ValueIteratorOperation.DelugeValueIterator getDelugeValueIterator() {
    return new ValueIterator(this);
  }

  @Override
  public OperationUtil.KeyValueIteratorOperation.DelugeKeyValueIterator getDelugeKeyValueIterator() {
    return new ValueIterator(this);
  }

  @Override
  public List<Object> getJavaObject() {
    // Built lazily, one Java object per element in list order.
    if (javaObject == null) {
      javaObject = new ArrayList<>();
      int i = 0;
      try {
        for (; i < this.size(); i++) {
          assert javaObject != null;
          javaObject.add(this.get(i).getJavaObject());
        }
      } catch (Exception ex) {
        // Any conversion failure discards the partial result and caches an empty list. That empty
        // list stays until a mutator clears the cache.
        javaObject = new ArrayList<>();
        LOGGER.log(Level.WARNING, "Failed to convert DelugeArrayList to javaObject", ex);
      }
    }
    assert javaObject != null;
    return javaObject;
  }

  @Override
  public void creationMemoryForCollection() {
    // Counts one reference per element for a newly created list.
    UsageHolder.USAGE.get().increaseRefereceMemoryByCount(this.size());
  }

  @Override
  public void insertMemoryForCollection() {
    UsageHolder.USAGE.get().increaseRefereceMemoryByCount(1);
  }

  @Override
  public int recalculateMemoryForCollection(Set<DelugeObject> visitedObjectList) {
    int currentArrayListMemory = 0;
    for (DelugeObject instanceObject : this) {
      // The visited set keeps an element shared within this list, or reachable again through a
      // cycle, from having its memory summed twice. Every slot still counts as one reference.
      if (!visitedObjectList.contains(instanceObject)) {
        currentArrayListMemory += instanceObject.calculateObjectReferedMemory(visitedObjectList);
      }
      UsageHolder.USAGE.get().increaseRefereceMemoryByCount(1);
    }
    return currentArrayListMemory;
  }

  @Override
  public int hashCode() {
    // Same 31-based formula as List.hashCode, so lists that are equal here get equal hash codes.
    final int prime = 31;
    int result = 1;
    for (int i = 0; i < this.size(); i++) {
      DelugeObject element = this.get(i);
      result = prime * result + ((element == null) ? 0 : element.hashCode());
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // Only another DelugeArrayList can be equal. A plain List with the same elements is not.
    if (!(obj instanceof DelugeArrayList)) return false;

    DelugeArrayList<?> other = (DelugeArrayList<?>) obj;

    if (this.size() != other.size()) return false;

    for (int i = 0; i < this.size(); i++) {
      DelugeObject thisElement = this.get(i);
      DelugeObject otherElement = other.get(i);
      if (!thisElement.equals(otherElement)) {
        return false;
      }
    }
    return true;
  }

  private void clearJavaObjectCache() {
    javaObject = null;
  }
}
