/*
 * Describes the script type DATE, backed by DelugeDate and reported as not iterable.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeDate;
import com.zoho.deluge.v1.core.object.DelugeDatetime;

public class DelugeDateDatatype extends DelugeDatatype<DelugeDate> {

  public DelugeDateDatatype(DatatypeFactory datatypeFactory) {
    super(datatypeFactory);
  }

  @Override
  public DelugeDate getObject(String objectString) {
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    // Date, datetime, text and Object are the accepted source classes. Matching is by exact class,
    // so any other class, including subclasses, is rejected.
    return fromClass == DelugeDate.class || fromClass == DelugeDatetime.class || fromClass == String.class || fromClass == Object.class;
  }

  @Override
  public DelugeDate typecast(Object fromValue) {
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "DATE";
  }

  @Override
  public Class<DelugeDate> getDatatypeClass() {    
    return DelugeDate.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
