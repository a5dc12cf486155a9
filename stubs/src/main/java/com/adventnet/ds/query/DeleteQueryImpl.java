// Stand-in for the query library's DeleteQueryImpl: holds a delete's table, criteria and row limit.
package com.adventnet.ds.query;

public class DeleteQueryImpl extends AbstractQuery<String> implements DeleteQuery {

    private int limit;

    public DeleteQueryImpl(String tableName) {
        super(tableName);
    }

    @Override
    public String getTableName() {
        return table;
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
        return "DeleteQuery[" + table + ", criteria=" + getCriteria() + ", limit=" + limit + "]";
    }
}
