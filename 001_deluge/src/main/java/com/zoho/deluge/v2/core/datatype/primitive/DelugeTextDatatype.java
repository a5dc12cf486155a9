/*
 * Text datatype, registered as STRING under String.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

public class DelugeTextDatatype implements DelugeDatatype<String>{

	@Override
	public String getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Returns true for every source class, including DelugeFile and the collection classes, so
		// any value is reported as convertible to text.
		return true;
	}

	@Override
	public String typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "STRING";
	}

	@Override
	public Class<String> getDatatypeClass() {
		return String.class;
	}

}
