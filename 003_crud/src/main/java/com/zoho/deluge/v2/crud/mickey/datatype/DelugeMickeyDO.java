/*
 * Couples a DelugeTable built from a name and records with a DataObject kept beside it.
 */
package com.zoho.deluge.v2.crud.mickey.datatype;

import com.adventnet.persistence.DataObject;
import com.zoho.deluge.v2.core.object.DelugeRecord;
import com.zoho.deluge.v2.core.object.table.DelugeTable;

import java.util.List;

public class DelugeMickeyDO extends DelugeTable {
    /**
     * Package-private and set only in the constructor, which does no null check.
     */
    DataObject dataObject;

    public DelugeMickeyDO(String tableName, List<DelugeRecord> records, DataObject dataObject) {
        super(tableName, records);
        this.dataObject = dataObject;
    }
}
