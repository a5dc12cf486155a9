/*
 * List datatype, registered as LIST under TSArrayList.class. The factory also routes all seven
 * *LIST names here.
 */
package com.zoho.deluge.v2.core.datatype.primitive;

import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.v2.core.datatype.DelugeDatatype;

public class DelugeListDatatype implements DelugeDatatype<TSArrayList> {
    @Override
    public TSArrayList getObject(String objectString) {
        return null;
    }

    @Override
    public boolean hasTypecaster(Class<? extends Object> fromClass) {
        // Accepts the general TSCollection type but not TSHashMap, so a map is not reported as
        // convertible to a list. Text and Object sources are also accepted.
        return fromClass == String.class || fromClass == TSArrayList.class || fromClass == Object.class || fromClass == TSCollection.class;
    }

    @Override
    public TSArrayList typecast(Object value) {
        return null;
    }

    @Override
    public String getDatatypeName() {
        return "LIST";
    }

    @Override
    public Class<TSArrayList> getDatatypeClass() {
        return TSArrayList.class;
    }
}
