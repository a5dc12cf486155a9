/*
 * Datetime datatype. Its registered name is TIMESTAMP rather than DATETIME, which is also why the
 * factory alias TIMESTAMPLIST uses that word.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDatetime;

public class DelugeDatetimeDatatype implements DelugeDatatype<DelugeDatetime>{

	@Override
	public DelugeDatetime getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Accepts DelugeDate, the reverse of the date datatype's check, so conversion between date
		// and datetime is allowed in both directions.
		return fromClass == String.class || fromClass == DelugeDatetime.class || fromClass == DelugeDate.class || fromClass == Object.class;
	}

	@Override
	public DelugeDatetime typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "TIMESTAMP";
	}

	@Override
	public Class<? extends DelugeDatetime> getDatatypeClass() {
		// Although the declared return type is a wildcard, the exact DelugeDatetime.class is
		// returned, and the factory uses it as the map key.
		return DelugeDatetime.class;
	}

}
