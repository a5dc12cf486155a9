/*
 * Describes the script type OBJECT, whose Java class is Object. hasTypecaster reports true for
 * every source class, and the type is reported as iterable.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;

public class DelugeObjectDatatype extends DelugeDatatype<Object> {

  public DelugeObjectDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public Object getObject(String objectString) {
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return true;
  }

  @Override
  public Object typecast(Object fromValue) {
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "OBJECT";
  }

  @Override
  public Class<Object> getDatatypeClass() {    
    return Object.class;
  }

  @Override
  public boolean isIteratable() {
    return true;
  }
  
}
