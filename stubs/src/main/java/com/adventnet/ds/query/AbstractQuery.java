// Stand-in for the part the query library's select, update and delete queries share: the table a query names and its criteria.
package com.adventnet.ds.query;

import java.io.Serializable;

abstract class AbstractQuery<T> implements Serializable {

    final T table;
    private Criteria criteria;

    AbstractQuery(T table) {
        this.table = table;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
