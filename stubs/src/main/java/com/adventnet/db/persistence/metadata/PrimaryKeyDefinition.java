// Stand-in for the database layer's PrimaryKeyDefinition: the columns of a table's primary key, in key order.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {

    private final List<String> columnList;

    public PrimaryKeyDefinition(List<String> columnList) {
        this.columnList = new ArrayList<>(columnList);
    }

    public List<String> getColumnList() {
        return new ArrayList<>(columnList);
    }
}
