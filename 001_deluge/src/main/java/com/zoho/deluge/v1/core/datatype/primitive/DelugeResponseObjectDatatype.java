/*
 * Describes the script type RESPONSEOBJECT, backed by DelugeResponseObject and reported as not
 * iterable. hasTypecaster accepts only that exact class, so neither Object nor a subclass counts
 * as a convertible source.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeResponseObject;

public class DelugeResponseObjectDatatype extends DelugeDatatype<DelugeResponseObject> {

  public DelugeResponseObjectDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public DelugeResponseObject getObject(String objectString) {
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    return fromClass == DelugeResponseObject.class;
  }

  @Override
  public DelugeResponseObject typecast(Object fromValue) {
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "RESPONSEOBJECT";
  }

  @Override
  public Class<DelugeResponseObject> getDatatypeClass() {    
    return DelugeResponseObject.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
