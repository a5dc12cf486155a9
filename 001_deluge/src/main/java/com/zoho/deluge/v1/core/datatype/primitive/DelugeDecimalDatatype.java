/*
 * Maps the script type DECIMAL to BigDecimal. typecast returns a BigDecimal unchanged and turns a
 * java.util.Date into its epoch milliseconds. Any other value is parsed from its string form by
 * getObject, which turns parse failures into DataTypeException.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;

import java.math.BigDecimal;
import java.util.Date;

public class DelugeDecimalDatatype extends DelugeDatatype<BigDecimal> {

  public DelugeDecimalDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  /** The getObject function in the DelugeDecimalDatatype class returns a BigDecimal object from a string input. */
  @Override
  public BigDecimal getObject(String objectString) {
    try {
      // BigDecimal's String constructor accepts forms such as "1.50", "-3" and "1E+3", and "1.50"
      // keeps scale 2. Empty text, spaces or letters throw NumberFormatException.
      return new BigDecimal(objectString);
    } catch (NumberFormatException ex) {
      // The message always reads as a Text-to-Number cast, whatever the source value was.
      throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_CAST_DATATYPE, new String[]{"Text", "Number"}, -1));
    }
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return fromClass == String.class || fromClass == Long.class
        || fromClass == BigDecimal.class || fromClass == Object.class;
  }

  @Override
  public BigDecimal typecast(Object fromValue) {
    if (fromValue instanceof BigDecimal) {
      return (BigDecimal) fromValue;
    } else if (fromValue instanceof Date) {
      // Uses epoch milliseconds, e.g. a Date built from 1500 gives BigDecimal 1500.
      return new BigDecimal(((Date) fromValue).getTime());
    } else {
      // A Long 42 becomes "42" and then BigDecimal 42. A null fromValue throws
      // NullPointerException here.
      return getObject(fromValue.toString());
    }
  }

  @Override
  public String getDatatypeName() {    
    return "DECIMAL";
  }

  @Override
  public Class<BigDecimal> getDatatypeClass() {    
    return BigDecimal.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
