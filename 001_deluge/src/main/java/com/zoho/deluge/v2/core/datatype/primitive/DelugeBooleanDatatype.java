/*
 * Boolean datatype, registered under the name BOOLEAN and the key Boolean.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

public class DelugeBooleanDatatype implements DelugeDatatype<Boolean>{

	@Override
	public Boolean getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Comparison is by Class identity, so Object.class matches only as itself, and other
		// sources such as Long give false.
		return fromClass == String.class || fromClass == Boolean.class || fromClass == Object.class;
	}

	@Override
	public Boolean typecast(Object value) {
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

}
