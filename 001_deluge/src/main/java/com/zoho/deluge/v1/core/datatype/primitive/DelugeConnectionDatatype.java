package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.connections.Connection;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;

/**
 * CONNECTION datatype.
 */
public class DelugeConnectionDatatype extends DelugeDatatype<Connection> {

  public DelugeConnectionDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public Connection getObject(String objectString) {    
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    // Unlike most datatypes here, Object is not a listed source. Only Connection and text report a
    // typecaster.
    return fromClass == Connection.class || fromClass == String.class;
  }

  @Override
  public Connection typecast(Object value) {
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "CONNECTION";
  }

  @Override
  public Class<? extends Connection> getDatatypeClass() {
    return Connection.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
