/*
 * Converts values into the script type LIST, held as TSArrayList. typecast tries each case in
 * order. A TSArrayList is returned as is, and a String is parsed by FunctionsUtil.tolist through
 * getObject. A TSCollection is unwrapped to the list inside it, and a ResponseObject is read with
 * getValueAsList. Anything else, including a TSCollection that wraps a non-list, ends at the
 * DataTypeException.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeResponseObject;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;

import java.util.logging.Logger;

public class DelugeListDatatype extends DelugeDatatype<TSArrayList> {

  Logger logger = Logger.getLogger(DelugeListDatatype.class.getName());

  public DelugeListDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);    
  }

  @Override
  public TSArrayList getObject(String objectString) {
    // Parsing rules belong to FunctionsUtil.tolist; its result is cast to TSArrayList.
    return (TSArrayList) FunctionsUtil.tolist(objectString);
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return fromClass == String.class || fromClass == TSArrayList.class || fromClass == Object.class || fromClass == TSCollection.class || fromClass == DelugeResponseObject.class;
  }

  @SuppressWarnings("unchecked")
  @Override
  public TSArrayList typecast(Object fromValue) {

    if (fromValue instanceof TSArrayList) {
      return (TSArrayList) fromValue;
    }

    else if (fromValue instanceof String) {
      return getObject((String) fromValue);
    }

    else if (fromValue instanceof TSCollection) {
      // An empty collection gets a new TSArrayList stored into it before returning. The caller and
      // the collection then share that list, so items added through the result appear in the
      // collection.
      if (((TSCollection) fromValue).getObj() == null) {
        ((TSCollection) fromValue).setObj(new TSArrayList());
        return (TSArrayList) ((TSCollection) fromValue).getObj();
      } else if (((TSCollection) fromValue).getObj() instanceof TSArrayList) {
        // Returns the same list instance the collection holds, not a copy.
        return (TSArrayList) ((TSCollection) fromValue).getObj();
      }
    } else if(fromValue instanceof ResponseObject){
      // The list comes from the response object's own conversion, getValueAsList.
      return ((ResponseObject)fromValue).getValueAsList();
    }
    // Reached for unmatched types and for a TSCollection holding a map. The source type comes from
    // the class's simple name, e.g. "TSHASHMAP". A null fromValue throws NullPointerException on
    // getClass instead.
    throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_CAST_DATATYPE, new String[]{FunctionsUtil.getDataTypeText(fromValue.getClass().getSimpleName().toUpperCase()), "List"}, -1));
  }

  @Override
  public String getDatatypeName() {    
    return "LIST";
  }

  @Override
  public Class<TSArrayList> getDatatypeClass() {    
    return TSArrayList.class;
  }

  @Override
  public boolean isIteratable() {
    return true;
  }
  
}
