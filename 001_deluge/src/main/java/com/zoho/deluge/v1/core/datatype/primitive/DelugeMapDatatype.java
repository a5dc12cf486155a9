/*
 * Converts values into the script type MAP, held as TSHashMap. typecast returns a TSHashMap as is
 * and parses a String through FunctionsUtil.tomap. It unwraps a TSCollection only when it holds a
 * TSHashMap, and reads a ResponseObject with getValueAsMap. Every other case raises
 * DataTypeException naming the source type.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeResponseObject;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;

import java.util.logging.Logger;

public class DelugeMapDatatype extends DelugeDatatype<TSHashMap> {

  Logger logger = Logger.getLogger(DelugeMapDatatype.class.getName());

  public DelugeMapDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public TSHashMap getObject(String objectString) {    
    // toString on a String returns the same text, so the parse rules are those of
    // FunctionsUtil.tomap, and a null string throws NullPointerException.
    return (TSHashMap) FunctionsUtil.tomap(objectString.toString());
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return fromClass == String.class || fromClass == TSHashMap.class
    || fromClass == Object.class || fromClass == TSCollection.class || fromClass == DelugeResponseObject.class;
  }

  @Override
  public TSHashMap typecast(Object fromValue) {

    if (fromValue instanceof TSHashMap) {
      return (TSHashMap) fromValue;
    } else if (fromValue instanceof String) {
      return getObject((String) fromValue);
    } else if (fromValue instanceof TSCollection) {
      // Unlike the list datatype, an empty collection is not filled in. A collection whose inner
      // object is null or a list falls through to the exception.
      if (((TSCollection) fromValue).getObj() instanceof TSHashMap) {
        return (TSHashMap) ((TSCollection) fromValue).getObj();
      }
    } else if(fromValue instanceof ResponseObject){
      // The map comes from the response object's own conversion, getValueAsMap.
      return ((ResponseObject)fromValue).getValueAsMap();
    }
    // Reached for unmatched types, e.g. a Long names "LONG" as the source; a null fromValue throws
    // NullPointerException on getClass instead.
    throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_CAST_DATATYPE, new String[]{FunctionsUtil.getDataTypeText(fromValue.getClass().getSimpleName().toUpperCase()), "Map"}, -1));
  }

  @Override
  public String getDatatypeName() {    
    return "MAP";
  }

  @Override
  public Class<TSHashMap> getDatatypeClass() {    
    return TSHashMap.class;
  }

  @Override
  public boolean isIteratable() {
    return true;
  }
  
}
