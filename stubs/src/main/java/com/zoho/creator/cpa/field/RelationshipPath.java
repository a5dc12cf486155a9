// Stand-in for the host application's data API RelationshipPath: the chain of lookup fields leading to a related form.
package com.zoho.creator.cpa.field;

import java.io.Serializable;

public class RelationshipPath implements Serializable {

    private final Long[] fieldIds;

    private RelationshipPath(Long[] fieldIds) {
        this.fieldIds = fieldIds.clone();
    }

    /** fieldIds are the lookup fields followed, from the base form outwards. */
    public static RelationshipPath getInstance(Long[] fieldIds) {
        return new RelationshipPath(fieldIds);
    }
}
