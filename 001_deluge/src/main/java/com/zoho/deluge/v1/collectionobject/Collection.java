package com.zoho.deluge.v1.collectionobject;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.collections.CollectionUtils;

/**
 * Script collection whose contents are checked whenever it is built, replaced, updated or
 * bulk-filled. Map keys must be strings, and values may not be lists, maps, collections or dates.
 * Each violation is reported with error code 139.
 */
public class Collection extends TSCollection {

  private static final Logger LOGGER = Logger.getLogger(Collection.class.getName());

  private Boolean isMap = false;

  public Collection() {
    super();
  }

  /**
   * A TSCollection argument is unwrapped first, so its backing map or list is validated too. An
   * argument that is neither a Map nor a List leaves collObj unset and isMap false.
   */
  public Collection(Object colobj) {
    if (colobj instanceof TSCollection) {
      Object obj = ((TSCollection) colobj).collObj;
      colobj = obj;
    }
    if (colobj instanceof Map) {
      this.validate((Map) colobj,true);
      this.collObj = TSHashMap.getInstance((Map) colobj);
      this.isMap = true;
    } else if (colobj instanceof List) {
      this.validate((List) colobj,true);
      this.collObj = TSArrayList.getInstance((List) colobj);
      this.isMap = false;
    }
  }

  public Boolean isMap() {
    return isMap;
  }

  private void validate(final Map colMap,boolean isNew) {
    Iterator entrySet = colMap.entrySet().iterator();
    while (entrySet.hasNext()) {
      Map.Entry entry = (Map.Entry) entrySet.next();
      // isNew chooses the initialize message over the modification message, so the same checks
      // serve the constructor and later changes.
      String cause = isNew ? "specialVariableInitializeDenied" : "specialVariableModificationDenied";
      if (!(entry.getKey() instanceof String)) {
        ErrorConstants.fileError(139,cause,"specialVariableCollectionKeyMustbeString",new String[] {},-1);
      }
      if ((entry.getValue() instanceof List) || (entry.getValue() instanceof Map)
          || (entry.getValue() instanceof TSCollection)) {
        ErrorConstants.fileError(139,cause,"SpecialVariableErrordueToNestedColl",new String[] {isNew?"Initialize":"Update"},-1);
      }
      if (entry.getValue() instanceof Date) {
        ErrorConstants.fileError(139,cause,"specialVariableDateInCollectionDenied",new String[] {isNew?"Initialize":"Update"},-1);
      }

    }
  }
  private void validate(final List colList,boolean isNew) {
    for (Object val : colList) {
      if ((val instanceof List) || (val instanceof Map)
          || (val instanceof TSCollection)) {
        ErrorConstants.fileError(139,isNew ? "specialVariableInitializeDenied" : "specialVariableModificationDenied","SpecialVariableErrordueToNestedColl",new String[] {isNew?"Initialize":"Update"},-1);
      }
      if (val instanceof Date) {
        ErrorConstants.fileError(139,isNew ? "specialVariableInitializeDenied" : "specialVariableModificationDenied","specialVariableDateInCollectionDenied",new String[] {isNew?"Initialize":"Update"},-1);
      }
    }

  }
  /**
   * Unlike the constructor, the object is stored exactly as given, not rewrapped. A value that is
   * neither a map nor a list is stored unchecked, and isMap keeps its previous value.
   */
  public void setObj(final Object colobj) {

    if (colobj instanceof Map) {
      this.validate((Map) colobj,false);
      this.isMap=true;
    } else if (colobj instanceof List) {
      this.validate((List) colobj,false);
      this.isMap=false;
    }
    this.collObj = colobj;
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

  /**
   * Applies the same rules as validate to a single entry. The string-key rule applies only when
   * the content is a map.
   */
  public void update(Object key, Object val) {
    if (this.collObj instanceof Map){
      if(!(key instanceof String)) {
        ErrorConstants.fileError(139,"specialVariableModificationDenied","specialVariableCollectionKeyMustbeString",new String[] {},-1);
      }
    }
    if((val instanceof List) || (val instanceof Map) ||(val instanceof TSCollection)) {
      ErrorConstants.fileError(139,"specialVariableModificationDenied","SpecialVariableErrordueToNestedColl",new String[] {"Update"},-1);
    }
    if(val instanceof Date) {
      ErrorConstants.fileError(139,"specialVariableModificationDenied","specialVariableDateInCollectionDenied",new String[] {"Update"},-1);
    }
    super.update(key,val);
  }

  /**
   * A map target needs a Map argument and a list target needs an ArrayList; other types fall into
   * the ClassCastException branch. Unset content is built through the constructor, so it is
   * validated as an initialization.
   */
  public void insertall(Object val) {
    try {
      if (val instanceof TSCollection) {
        val=((TSCollection)val).getObj();
      }
      if (this.collObj instanceof Map) {
        this.validate((Map)val,false);
        ((TSHashMap)this.collObj).putAll((Map)val);
      } else if (this.collObj instanceof List) {
        this.validate((List)val,false);
        ((TSArrayList)this.collObj).addAll((ArrayList)val);
      } else {
        this.collObj = new Collection(val).getObj();
      }
    } catch (ClassCastException castEx) {
      ErrorConstants.fileError(139,"specialVariableModificationDenied","SpecialVariableCollectionInsertError",new String[] {},-1);
    } catch (ExecutionException executeEx) {
      // Rethrown as is, so validation errors keep their own message instead of the generic
      // nested-collection one.
      throw executeEx;
    }catch (Exception e) {
      ErrorConstants.fileError(139,"specialVariableModificationDenied","SpecialVariableErrordueToNestedColl",new String[] {"insert"},-1);
    }
  }

  /**
   * Returns a Collection rather than a plain TSCollection, so the copy passes the constructor's
   * validation again.
   */
  public Collection returnClone() {
    if(this.collObj == null) {
      return new Collection();
    }else if(this.collObj instanceof TSHashMap) {
      return  new Collection(new TSHashMap((Map) this.collObj));
    }
    return new Collection(new TSArrayList((List) this.collObj));
  }
}
