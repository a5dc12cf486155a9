/*
 * Date datatype, registered under the name DATE with DelugeDate.class as its factory key.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDatetime;

public class DelugeDateDatatype implements DelugeDatatype<DelugeDate>{

	@Override
	public DelugeDate getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Accepts DelugeDatetime, so a datetime value may be converted down to a date. Text and
		// Object are also accepted; identity comparison means subclasses of these classes are
		// refused.
		return fromClass == DelugeDate.class || fromClass == DelugeDatetime.class || fromClass == String.class || fromClass == Object.class;
	}

	@Override
	public DelugeDate typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "DATE";
	}

	@Override
	public Class<DelugeDate> getDatatypeClass() {
		return DelugeDate.class;
	}

}
