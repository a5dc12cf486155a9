/*
 * Describes the script type CONNECTION, whose Java class is the IConnections interface, and
 * reports it as not iterable.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.connections.IConnections;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;

public class DelugeConnectionDatatype extends DelugeDatatype<IConnections> {

  public DelugeConnectionDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public IConnections getObject(String objectString) {    
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    // Because the check uses ==, a concrete class that implements IConnections does not match;
    // only the interface's own Class object or String is accepted.
    return fromClass == IConnections.class || fromClass == String.class;
  }

  @Override
  public IConnections typecast(Object value) {
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "CONNECTION";
  }

  @Override
  public Class<? extends IConnections> getDatatypeClass() {
    return IConnections.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
