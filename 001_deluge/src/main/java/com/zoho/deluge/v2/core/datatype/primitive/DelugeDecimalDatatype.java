/*
 * Decimal datatype, registered as DECIMAL under BigDecimal.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

import java.math.BigDecimal;

public class DelugeDecimalDatatype implements DelugeDatatype<BigDecimal>{

	@Override
	public BigDecimal getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Accepts Long, and the BIGINT datatype accepts BigDecimal, so the two numeric types
		// convert into each other. Boolean is refused.
		return fromClass == String.class || fromClass == Long.class || fromClass == BigDecimal.class || fromClass == Object.class;
	}

	@Override
	public BigDecimal typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "DECIMAL";
	}

	@Override
	public Class<BigDecimal> getDatatypeClass() {
		return BigDecimal.class;
	}

}
