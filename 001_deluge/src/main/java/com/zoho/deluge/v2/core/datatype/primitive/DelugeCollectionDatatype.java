/*
 * Collection datatype, registered as COLLECTION under TSCollection.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

public class DelugeCollectionDatatype implements DelugeDatatype<TSCollection>{

	@Override
	public TSCollection getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		
		// Accepts both concrete collection classes as well as text. The factory keys this
		// definition only by TSCollection.class, though, so lookups for TSHashMap or TSArrayList
		// reach their own definitions instead.
		return fromClass == String.class || fromClass == TSHashMap.class|| fromClass == TSArrayList.class || fromClass == TSCollection.class || fromClass == Object.class;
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
	
}
