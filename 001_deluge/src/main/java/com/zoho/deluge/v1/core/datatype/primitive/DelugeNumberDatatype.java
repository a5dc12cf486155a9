/*
 * Maps the script type BIGINT to Long. getObject reads text as hexadecimal, as a decimal with a
 * fraction, or as a plain integer. typecast passes Longs through, truncates BigDecimals and turns
 * NumberFormatException into DataTypeException.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;

import java.math.BigDecimal;

public class DelugeNumberDatatype extends DelugeDatatype<Long> {

  public DelugeNumberDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public Long getObject(String objectString) {
    // "0x1F" gives 31 and "0XFF" gives 255. A signed form like "-0x1F" does not match and fails in
    // the plain parse. Hex above Long.MAX_VALUE, e.g. "0x8000000000000000", makes parseLong throw
    // NumberFormatException.
    if (objectString.matches("0[xX][A-Fa-f0-9]+"))
      return Long.parseLong(objectString.substring(2), 16);
    else if (objectString.contains(".")) {
      // Any text containing a dot takes this path. "12.9" gives 12 and "-12.9" gives -12, because
      // longValue drops the fraction. Exponent text without a dot, such as "1e5", reaches
      // parseLong and is rejected.
      BigDecimal d = new BigDecimal(objectString);
      return d.longValue();
    } else
      return Long.parseLong(objectString);
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return fromClass == String.class
        || fromClass == BigDecimal.class || fromClass == Long.class
        || fromClass == Object.class;
  }

  @Override
  public Long typecast(Object fromValue) {
    try{
      if (fromValue instanceof Long) {
        return (Long) fromValue;
      } else if (fromValue instanceof String) {
        return getObject((String) fromValue);
      } else if (fromValue instanceof BigDecimal)
        return ((BigDecimal) fromValue).longValue();
      else {
        // Other objects are parsed from their text, e.g. Integer 7 gives 7, while Double 2.5 gives
        // "2.5", which parseLong rejects.
        return Long.parseLong(fromValue.toString());
      }
    } catch (NumberFormatException ex) { 
      // The message always reads as a Text-to-Number cast, whatever the source type.
      throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_CAST_DATATYPE, new String[]{"Text", "Number"}, -1));
    }
  }

  @Override
  public String getDatatypeName() {    
    return "BIGINT";
  }

  @Override
  public Class<Long> getDatatypeClass() {    
    return Long.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
