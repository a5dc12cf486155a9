package com.zoho.deluge.collectionobject;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.CollectionUtils;

/**
 * Value of the COLLECTION type: a list or a map, held in collObj. Keys of a list collection are
 * its indexes (for DRE, its elements).
 */
public class TSCollection
{
  private static final Logger LOGGER = Logger.getLogger(TSCollection.class.getName());

  /**
   * Read once when the class loads.
   */
  public static boolean isDreSpecific = ClientServiceFactory.getInstance().isDRESpecific();

  /**
   * A TSHashMap or TSArrayList when built through the constructor; setObj stores what it is
   * given.
   */
  public Object collObj = null;

  public TSCollection() {
  }

  /**
   * A TSCollection argument is unwrapped first. A Map becomes a TSHashMap and a List a
   * TSArrayList (an existing one is shared); anything else leaves collObj unset.
   */
  public TSCollection(Object colobj) {
    if (colobj instanceof TSCollection) {
      colobj = ((TSCollection) colobj).collObj;
    }
    if (colobj instanceof Map) {
      this.collObj = TSHashMap.getInstance((Map) colobj);
    } else if (colobj instanceof List) {
      this.collObj = TSArrayList.getInstance((List) colobj);
    }
  }

  public Object getObj() {
    return collObj;
  }

  public void setObj(Object colobj) {
    this.collObj = colobj;
  }

  public Long size() {
    if (collObj instanceof Map) {
      return (long) ((Map) collObj).size();
    } else if (collObj instanceof List) {
      return (long) ((List) collObj).size();
    }
    return 0L;
  }

  public Boolean isempty() {
    return size() == 0;
  }

  public void clear() {
    if (collObj instanceof Map) {
      ((Map) collObj).clear();
    } else if (collObj instanceof List) {
      ((List) collObj).clear();
    }
  }

  /**
   * A map's value for the key, or a list's element at the index the key gives.
   */
  public Object get(Object key) {
    if (collObj instanceof Map) {
      return ((Map) collObj).get(key);
    } else if (collObj instanceof List) {
      try {
        return ((List) collObj).get(Integer.parseInt(key.toString()));
      } catch (Exception ex) {
        ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexOutOfException", -1);
      }
    }
    return null;
  }

  /**
   * The key of the first entry holding the value, or null.
   */
  public Object getkey(Object value) {
    return keyOf(value, false);
  }

  /**
   * The key of the last entry holding the value, or null.
   */
  public Object getlastkey(Object value) {
    return keyOf(value, true);
  }

  private Object keyOf(Object value, boolean last) {
    TSCollection values = values();
    if (values == null) {
      return null;
    }
    List valueList = (List) values.collObj;
    int index = last ? valueList.lastIndexOf(value) : valueList.indexOf(value);
    return index < 0 ? null : ((List) keys().collObj).get(index);
  }

  public Boolean containskey(Object key) {
    if (collObj instanceof Map) {
      return ((Map) collObj).containsKey(key);
    } else if (collObj instanceof List) {
      if (isDreSpecific) {
        return ((List) collObj).contains(key);
      }
      try {
        int index = Integer.parseInt(key.toString());
        return index >= 0 && index < ((List) collObj).size();
      } catch (NumberFormatException ex) {
        return false;
      }
    }
    return false;
  }

  public Boolean containsvalue(Object value) {
    if (collObj instanceof Map) {
      return ((Map) collObj).containsValue(value);
    } else if (collObj instanceof List) {
      return ((List) collObj).contains(value);
    }
    return false;
  }

  /**
   * Sets a map's value for the key, or a list's element at the index the key gives.
   */
  public void update(Object key, Object val) {
    if (collObj instanceof Map) {
      ((Map) collObj).put(key, val);
    } else if (collObj instanceof List) {
      try {
        ((List) collObj).set(Integer.parseInt(key.toString()), val);
      } catch (Exception ex) {
        ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexOutOfException", -1);
      }
    }
  }

  /**
   * Adds a map's entries to a map collection or a list's elements to a list collection. Unset
   * content takes the value's own list or map.
   */
  public void insertall(Object val) {
    if (val instanceof TSCollection) {
      val = ((TSCollection) val).getObj();
    }
    if (collObj instanceof Map) {
      ((Map) collObj).putAll((Map) val);
    } else if (collObj instanceof List) {
      ((List) collObj).addAll((List) val);
    } else {
      this.collObj = new TSCollection(val).getObj();
    }
  }

  /**
   * Removes the given values: list elements equal to one of them, or map entries holding one.
   */
  public Object delete(List values) {
    deleteall(values);
    return this;
  }

  public void deleteall(List values) {
    if (collObj instanceof Map) {
      ((Map) collObj).values().removeAll(values);
    } else if (collObj instanceof List) {
      ((List) collObj).removeAll(values);
    }
  }

  /**
   * Removes one key, a map key or a list index, and returns the value it held.
   */
  public Object deletekey(Object key) {
    if (collObj instanceof Map) {
      return ((Map) collObj).remove(key);
    } else if (collObj instanceof List) {
      try {
        return ((List) collObj).remove(Integer.parseInt(key.toString()));
      } catch (Exception ex) {
        ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexOutOfException", -1);
      }
    }
    return null;
  }

  /**
   * Removes the given keys; list indexes are removed from the highest down, so each one names
   * the element it named before the call.
   */
  public void deletekeys(List keys) {
    if (collObj instanceof Map) {
      ((Map) collObj).keySet().removeAll(keys);
    } else if (collObj instanceof List) {
      TreeSet<Integer> indexes = new TreeSet<>(Collections.reverseOrder());
      try {
        for (Object key : keys) {
          indexes.add(Integer.parseInt(key.toString()));
        }
        for (int index : indexes) {
          ((List) collObj).remove(index);
        }
      } catch (Exception ex) {
        ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexOutOfException", -1);
      }
    }
  }

  /**
   * A sorted copy: list elements, or map entries by value. If the values cannot be compared the
   * error is logged and the copy keeps the original order.
   */
  public TSCollection sort(Boolean sortorder) {
    TSCollection copy = duplicate();
    try {
      copy.sortin(sortorder);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Collection_Sort_Exception", e);
    }
    return copy;
  }

  /**
   * Sorts this collection in place: list elements, or map entries by value. A false sortorder
   * means descending.
   */
  public void sortin(Boolean sortorder) {
    Comparator order = sortorder ? Comparator.naturalOrder() : Comparator.reverseOrder();
    if (collObj instanceof Map) {
      sortEntries((Map) collObj, Map.Entry.comparingByValue(order));
    } else if (collObj instanceof List) {
      Collections.sort((List) collObj, order);
    }
  }

  /**
   * A copy sorted by key: map entries by key, or a list in index order (reversed when
   * descending).
   */
  public TSCollection sortkey(Boolean sortorder) {
    TSCollection copy = duplicate();
    try {
      copy.sortinkey(sortorder);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Collection_Sort_Exception", e);
    }
    return copy;
  }

  public void sortinkey(Boolean sortorder) {
    Comparator order = sortorder ? Comparator.naturalOrder() : Comparator.reverseOrder();
    if (collObj instanceof Map) {
      sortEntries((Map) collObj, Map.Entry.comparingByKey(order));
    } else if (collObj instanceof List && !sortorder) {
      Collections.reverse((List) collObj);
    }
  }

  private static void sortEntries(Map map, Comparator<Map.Entry> comparator) {
    List<Map.Entry> entries = new ArrayList<>(map.entrySet());
    entries.sort(comparator);
    map.clear();
    for (Map.Entry entry : entries) {
      map.put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Rank (1-based) of k among the numeric values in the given order, "ASC" in any case or else
   * descending. Equal values share the rank of the first of them.
   */
  public Object rank(double k, String order) {
    TSCollection values = values();
    List numbers = values != null ? (List) values.collObj : new ArrayList();
    try {
      Double[] doubleArray = (Double[]) numbers.stream().map(i -> Double.parseDouble("" + i)).toArray(Double[]::new);
      Arrays.sort(doubleArray, "ASC".equalsIgnoreCase(order) ? Comparator.naturalOrder() : Comparator.reverseOrder());
      for (int i = 0; i < doubleArray.length; i++) {
        if (doubleArray[i] == k) {
          return i + 1;
        }
      }
      ErrorConstants.fileError(102, "dataTypError", "elememtNotPresentExcep", new String[]{}, -1);
    } catch (NumberFormatException e) {
      ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
    }
    return null;
  }

  public TSCollection reverse() {
    if (this.collObj instanceof TSHashMap) {
      // The iterator starts at size(), so previous() walks the entry snapshot from last to first.
      // Only TSHashMap and TSArrayList contents are reversed; anything else gives an empty
      // collection.
      ListIterator<Map.Entry> iter = (new ArrayList(((Map) this.collObj).entrySet())).listIterator(((Map) this.collObj).size());
      TSHashMap reverseMap = new TSHashMap();
      while(iter.hasPrevious()) {
        Map.Entry eachentry = iter.previous();
        reverseMap.put(eachentry.getKey(), eachentry.getValue());
      }
      return new TSCollection(reverseMap);
    } else if(this.collObj instanceof TSArrayList) {
      TSArrayList reverseList = new TSArrayList((List) this.collObj);
      Collections.reverse(reverseList);
      return new TSCollection(reverseList);
    }
    return new TSCollection();
  }
  /**
   * The map case wraps the same map rather than a copy. subList is a view, with the end index
   * excluded: [a,b,c,d] with 1 and 3 gives [b,c].
   */
  public TSCollection duplicate(final Long fromInd, final Long endInd) {

    if (this.collObj instanceof Map) {
      return new TSCollection(this.collObj);
    } else if (this.collObj instanceof List) {
      return new TSCollection(((List) this.collObj).subList(fromInd.intValue(), endInd.intValue()));
    }
    return null;
  }

  /**
   * Indices are parsed from their string form, so 2L, 2 and "2" all mean index 2. Bad numbers and
   * out-of-range bounds are both reported as an index error.
   */
  public TSCollection duplicate(final Object fromInd, final Object endInd) {

    if (this.collObj instanceof Map) {
      return new TSCollection(new TSHashMap((Map) this.collObj));
    } else if (this.collObj instanceof List) {
      try {
        return new TSCollection(((List) this.collObj).subList(Integer.parseInt(fromInd.toString()), Integer.parseInt(endInd.toString())));
      } catch (Exception ex) {
        ErrorConstants.fileError(102,"indexOutOfBoundsExcep","indexOutOfException",-1);
      }
    }
    return null;
  }

  /**
   * Takes everything from fromInd to the end: [a,b,c] with 1 gives [b,c].
   */
  public TSCollection duplicate(final Object fromInd) {

    if (this.collObj instanceof Map) {
      return new TSCollection(new TSHashMap((Map) this.collObj));
    } else if (this.collObj instanceof List) {
      try {
        return new TSCollection(((List) this.collObj).subList(Integer.parseInt(fromInd.toString()), this.size().intValue()));
      } catch (Exception ex) {
        ErrorConstants.fileError(102,"indexOutOfBoundsExcep","indexOutOfException",-1);
      }
    }
    return null;
  }

  public TSCollection duplicate() {
    if(this.collObj == null) {
      return new TSCollection();
    }else if(this.collObj instanceof TSHashMap) {
      return new TSCollection(new TSHashMap((Map) this.collObj));
    }
    // Any content that is neither null nor a TSHashMap is treated as a List here.
    return new TSCollection(new TSArrayList((List) this.collObj));
  }

  /**
   * Only list-with-list is allowed, and both sides are deduplicated first: [1,2,2,3] and [2,3,4]
   * give 2 and 3 once each. A null on either side gives an empty result.
   */
  public TSCollection intersect(final TSCollection other) {

    if ((other.collObj instanceof List) && (this.collObj instanceof List)) {
      List otherList = (List) other.values().collObj;
      List thisList = (List) this.values().collObj;
      return new TSCollection(CollectionUtils.intersection(new LinkedHashSet(otherList), new LinkedHashSet(thisList)));
    } else if((other.collObj != null) && (this.collObj != null)) {
      ErrorConstants.fileError(102,"intersectionOfMaps","intersectionOfMaps",-1);
      return null;
    }
    return new TSCollection();
  }

  /**
   * The LinkedHashSet keeps the first occurrence in order: [b,a,b,c] becomes [b,a,c].
   */
  public TSCollection distinct() {

    if (this.collObj instanceof Map) {
      return new TSCollection(new ArrayList(new LinkedHashSet((TSArrayList) this.values().collObj)));
    } else if (this.collObj instanceof List) {
      return new TSCollection(new ArrayList(new LinkedHashSet((TSArrayList) this.collObj)));
    }
    return null;
  }

  public TSCollection values() {

    if (this.collObj instanceof Map) {
      // The map values are copied into a fixed-size list snapshot.
      return new TSCollection(Arrays.asList(((Map) this.collObj).values().toArray()));
    } else if (this.collObj instanceof List) {
      return new TSCollection(this.collObj);
    }
    return null;
  }

  public TSCollection keys() {

    List keysList = new ArrayList();
    if (this.collObj instanceof Map) {
      Set keys = ((Map) this.collObj).keySet();
      Iterator iterator = keys.iterator();
      if (iterator != null) {
        while (iterator.hasNext()) {
          keysList.add(iterator.next());
        }
      }
    } else if (this.collObj instanceof List) {
      // With isDreSpecific set, a list is returned as its own keys. Otherwise its keys are its
      // indexes: three elements give [0,1,2].
      if (isDreSpecific) {
        return new TSCollection(this.collObj);
      } else {
        for(int ind = 0; ind < ((TSArrayList) this.collObj).size(); ind++) {
          keysList.add(ind);
        }
      }
    }
    return new TSCollection(keysList);
  }

  @Override
  public String toString() {
    return collObj != null ? collObj.toString() : "";
  }
}
