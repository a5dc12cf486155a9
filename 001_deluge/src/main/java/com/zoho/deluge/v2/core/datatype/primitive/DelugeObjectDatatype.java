/*
 * Catch-all datatype, registered as OBJECT under Object.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

public class DelugeObjectDatatype implements DelugeDatatype<Object>{

	@Override
	public Object getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Every source class is accepted, so a hasTypecasterFrom check with Object.class as the
		// target is always true.
		return true;
	}

	@Override
	public Object typecast(Object value) {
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

}
