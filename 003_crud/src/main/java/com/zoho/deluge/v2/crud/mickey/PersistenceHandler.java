/*
 * Declares persistence operations on DataObjects: select queries return a DataObject, and each
 * write comes both as a DataObject overload and as a query overload returning an int.
 */
package com.zoho.deluge.v2.crud.mickey;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

public interface PersistenceHandler {

    DataObject get(SelectQuery query);
    DataObject update(DataObject data);
    int update(UpdateQuery query);
    DataObject delete(DataObject data);
    int delete(DeleteQuery query);
    DataObject insert(DataObject data);

    /**
     * Transaction control is three separate calls that no data method takes part in.
     */
    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();
}
