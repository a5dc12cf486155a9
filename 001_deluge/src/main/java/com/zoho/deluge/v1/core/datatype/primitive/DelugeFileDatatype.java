/*
 * Describes the script type FILE, backed by DelugeFile and reported as not iterable.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeFile;
import com.zoho.deluge.v1.core.object.DelugeResponseObject;

public class DelugeFileDatatype extends DelugeDatatype<DelugeFile> {

  public DelugeFileDatatype(DatatypeFactory datatypeFactoryCtx) {
    super(datatypeFactoryCtx);
  }

  @Override
  public DelugeFile getObject(String objectString) {    
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    // Only Object, DelugeFile and DelugeResponseObject are listed, compared by exact class. String
    // is not among them, so text is not reported as convertible to FILE.
    return fromClass == Object.class || fromClass == DelugeFile.class || fromClass == DelugeResponseObject.class;
  }

  @Override
  public DelugeFile typecast(Object fromValue) {    
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "FILE";
  }

  @Override
  public Class<DelugeFile> getDatatypeClass() {    
    return DelugeFile.class;
  }

  @Override
  public boolean isIteratable() {
    return false;
  }
  
}
