/*
 * File datatype, registered as FILE under DelugeFile.class.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.v2.core.datatype.DelugeDatatype;
import com.zoho.deluge.v2.core.object.DelugeFile;

public class DelugeFileDatatype implements DelugeDatatype<DelugeFile>{


	@Override
	public DelugeFile getObject(String objectString) {
		return null;
	}

	@Override
	public boolean hasTypecaster(Class<? extends Object> fromClass) {
		// Unlike most datatypes here, it does not accept String: only a DelugeFile or an
		// Object-typed source can be converted into a file.
		return fromClass == Object.class || fromClass == DelugeFile.class;
	}

	@Override
	public DelugeFile typecast(Object value) {
		return null;
	}

	@Override
	public String getDatatypeName() {
		return "FILE";
	}

	@Override
	public Class<DelugeFile> getDatatypeClass() {
		return DelugeFile.class;
	}

}
