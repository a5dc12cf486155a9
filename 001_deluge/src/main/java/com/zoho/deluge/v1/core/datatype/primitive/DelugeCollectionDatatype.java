/*
 * Describes the script type COLLECTION, backed by TSCollection and reported as iterable.
 * hasTypecaster lists text, both collection classes TSHashMap and TSArrayList, their TSCollection
 * wrapper, Object and DelugeResponseObject as source classes.
 */
package com.zoho.deluge.v1.core.datatype.primitive;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DelugeDatatype;
import com.zoho.deluge.v1.core.object.DelugeResponseObject;

public class DelugeCollectionDatatype extends DelugeDatatype<TSCollection> {

  public DelugeCollectionDatatype(DatatypeFactory datatypeFactory) {
    super(datatypeFactory);
  }

  @Override
  public TSCollection getObject(String objectString) {
    return null;
  }

  @Override
  public boolean hasTypecaster(Class<? extends Object> fromClass) {
    // The checks use ==, so a subclass of a listed class is accepted only if it is named here
    // itself.
    return fromClass == String.class || fromClass == TSHashMap.class
        || fromClass == TSArrayList.class || fromClass == TSCollection.class
        || fromClass == Object.class || fromClass == DelugeResponseObject.class;
  }

  @Override
  public TSCollection typecast(Object value) {
    return null;
  }

  @Override
  public String getDatatypeName() {    
    return "COLLECTION";
  }

  @Override
  public Class<TSCollection> getDatatypeClass() {    
    return TSCollection.class;
  }

  @Override
  public boolean isIteratable() {
    return true;
  }
  
}
