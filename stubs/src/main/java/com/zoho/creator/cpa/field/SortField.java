// Stand-in for the host application's data API SortField: a field and its sort direction.
package com.zoho.creator.cpa.field;

import java.io.Serializable;

public class SortField implements Serializable {

    private final FormField field;
    private final boolean ascending;

    private SortField(FormField field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    public static SortField getInstance(FormField field, boolean ascending) {
        return new SortField(field, ascending);
    }
}
