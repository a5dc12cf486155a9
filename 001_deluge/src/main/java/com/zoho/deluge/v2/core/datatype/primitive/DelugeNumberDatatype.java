/*
 * Integer datatype, registered under the name BIGINT with Long.class as its key.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

import java.math.BigDecimal;

public class DelugeNumberDatatype implements DelugeDatatype<Long>{

	@Override
	public Long getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Accepts BigDecimal, so a decimal source is reported as convertible to an integer.
		// Boolean and date sources are refused.
		return fromClass == String.class || fromClass == BigDecimal.class || fromClass == Long.class || fromClass == Object.class;
	}
	
	@Override
	public Long typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "BIGINT";
	}

	@Override
	public Class<Long> getDatatypeClass() {
		return Long.class;
	}

}
