// Stand-in for the query library's DeleteQueryImpl: holds a delete's table, criteria and row limit.
package com.adventnet.ds.query;

import java.io.Serializable;

public class DeleteQueryImpl implements DeleteQuery, Serializable {

    private final String tableName;
    private Criteria criteria;
    private int limit;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "DeleteQuery[" + tableName + ", criteria=" + criteria + ", limit=" + limit + "]";
    }
}
