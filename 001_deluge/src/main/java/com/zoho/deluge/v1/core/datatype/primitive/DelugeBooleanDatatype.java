/*
 * Maps the script type BOOLEAN to java.lang.Boolean. If typecast gets a Boolean, it returns it
 * unchanged. Any other value goes through its toString into getObject, which accepts only the
 * words true or false. A failed cast raises DataTypeException, and the message names the class of
 * the original value.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;

public class DelugeBooleanDatatype extends DelugeDatatype<Boolean> {

  public DelugeBooleanDatatype(DatatypeFactory datatypeFactory) {
    super(datatypeFactory);
  }

  @Override
  public Boolean getObject(String objectString) {
    // The match ignores letter case, so "TRUE" and "False" pass, and Boolean.valueOf also ignores
    // case, so "TRUE" gives true. Text such as "yes", "1" or "" is rejected, and a null string
    // fails with NullPointerException before the check.
    if(objectString.toLowerCase().equals("true") || objectString.toLowerCase().equals("false")){
      return Boolean.valueOf(objectString);
    }else{
      // objectString is always a String here, so the message's source type is built from "STRING".
      throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_CAST_DATATYPE, new String[]{FunctionsUtil.getDataTypeText(objectString.getClass().getSimpleName().toUpperCase()), "TRUE/FALSE"}, -1));
    }
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    // Classes are compared with ==, so only these three exact classes are accepted and their
    // subclasses are not.
    return fromClass == String.class
    || fromClass == Boolean.class || fromClass == Object.class;
  }

  @Override
  public Boolean typecast(Object value) {
    if (value instanceof Boolean){
      return (Boolean) value;
    } else if((!(value instanceof Boolean))) {
      try{
        // Non-Boolean values are parsed from their text form, e.g. a String "false" gives false,
        // while a Long 5 becomes "5" and is rejected.
        String valStr=value.toString();
        return getObject(valStr);
      } catch(DataTypeException e){
        // The error is rebuilt from the original value's class, so a rejected Long names LONG
        // rather than STRING.
        throw (new DataTypeException(DataTypeException.DataTypeExceptionMessages.INVALID_CAST_DATATYPE, new String[]{FunctionsUtil.getDataTypeText(value.getClass().getSimpleName().toUpperCase()), "TRUE/FALSE"}, -1));
      }
      
    }
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "BOOLEAN";
  }

  @Override
  public Class<Boolean> getDatatypeClass() {    
    return Boolean.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
