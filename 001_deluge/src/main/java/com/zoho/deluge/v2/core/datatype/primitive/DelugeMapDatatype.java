/*
 * Map datatype, registered as MAP under TSHashMap.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

public class DelugeMapDatatype implements DelugeDatatype<TSHashMap>{

	@Override
	public TSHashMap getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Accepts TSCollection but not TSArrayList, which mirrors the list datatype: a list is not
		// reported as convertible to a map.
		return fromClass == String.class || fromClass == TSHashMap.class|| fromClass == Object.class || fromClass == TSCollection.class;
	}

	@Override
	public TSHashMap typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "MAP";
	}

	@Override
	public Class<TSHashMap> getDatatypeClass() {
		return TSHashMap.class;
	}

}
