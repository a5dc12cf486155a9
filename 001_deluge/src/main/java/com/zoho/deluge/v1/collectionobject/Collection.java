/*
 * Wraps a map or list used as a special variable and checks its contents whenever it is built,
 * replaced, updated or bulk-extended. Map keys must be Strings, and values may not be Lists, Maps,
 * TSCollections or Dates. Construction unwraps a TSCollection one level, validates, then stores
 * the data wrapped as TSHashMap or TSArrayList. The isMap flag is kept in step with the stored
 * shape by the constructor, setObj and insertall, and returnClone rebuilds through the validating
 * constructor.
 */
package com.zoho.deluge.v1.collectionobject;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Collection extends TSCollection {

  private static final Logger LOGGER = Logger.getLogger(Collection.class.getName());

  /**
   * Mirrors whether collObj holds a map; it starts false, so an empty Collection reports itself as
   * not a map.
   */
  private Boolean isMap = false;

  public Collection() {
    super();
  }

  /**
   * Only one wrapping level is removed, and an input that is neither Map nor List leaves collObj
   * at the superclass default with isMap false.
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

  /**
   * Every entry is checked and each broken rule is reported separately; for example {"a": [1]}
   * with isNew true reports the nested-collection error with cause specialVariableInitializeDenied
   * and argument "Initialize".
   */
  private void validate(final Map colMap,boolean isNew) {
    Iterator entrySet = colMap.entrySet().iterator();
    while (entrySet.hasNext()) {
      Map.Entry entry = (Map.Entry) entrySet.next();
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
  /**
   * Lists carry no keys, so only the value rules apply here.
   */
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
   * Unlike the constructor, the value is stored exactly as passed, without TSHashMap or
   * TSArrayList wrapping, and any other type is stored with isMap left unchanged.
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

  /**
   * The key check applies only while the current data is a map; the value checks apply to both
   * shapes before the superclass performs the update.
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
   * A val whose shape differs from the current data, such as a list inserted into a map, hits a
   * ClassCastException and is reported as an insert error.
   */
  public void insertall(Object val) {
    try {
      if (val instanceof TSCollection) {
        val=((TSCollection)val).getObj();
      }
      if (this.collObj instanceof Map) {
        this.validate((Map)val,false);
        ((Map)this.collObj).putAll((Map)val);
      } else if (this.collObj instanceof List) {
        this.validate((List)val,false);
        ((List)this.collObj).addAll((ArrayList)val);
      } else {
        // Reached when there is no map or list yet, so the first insert adopts both the data and
        // the shape of val.
        Collection built = new Collection(val);
        this.collObj = built.getObj();
        this.isMap = built.isMap();
      }
    } catch (ClassCastException castEx) {
      ErrorConstants.fileError(139,"specialVariableModificationDenied","SpecialVariableCollectionInsertError",new String[] {},-1);
    } catch (ExecutionException executeEx) {
      // Rethrown as is so that errors already raised by validate keep their own message instead of
      // falling into the generic handler below.
      throw executeEx;
    }catch (Exception e) {
      ErrorConstants.fileError(139,"specialVariableModificationDenied","SpecialVariableErrordueToNestedColl",new String[] {"insert"},-1);
    }
  }

  /**
   * With no data this returns an empty Collection; otherwise it builds a new TSHashMap or
   * TSArrayList from the current contents and passes it through the constructor, which validates
   * it again.
   */
  public Collection returnClone() {
    if(this.collObj == null) {
      return new Collection();
    }else if(this.collObj instanceof Map) {
      return  new Collection(new TSHashMap((Map) this.collObj));
    }
    return new Collection(new TSArrayList((List) this.collObj));
  }
}
