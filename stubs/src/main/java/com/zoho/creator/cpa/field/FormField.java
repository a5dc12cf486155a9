// Stand-in for the host application's data API FormField: a form field, direct or reached through lookups.
package com.zoho.creator.cpa.field;

import java.io.Serializable;

public class FormField implements Serializable {

    private final RelationshipPath path;
    private final Long fieldId;

    private FormField(RelationshipPath path, Long fieldId) {
        this.path = path;
        this.fieldId = fieldId;
    }

    public static FormField getInstance(Long fieldId) {
        return new FormField(null, fieldId);
    }

    public static FormField getInstance(RelationshipPath path, Long fieldId) {
        return new FormField(path, fieldId);
    }
}
