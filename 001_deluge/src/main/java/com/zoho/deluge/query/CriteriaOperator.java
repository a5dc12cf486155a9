/*
 * Lets an implementing type give its criteria as a single string.
 */
package com.zoho.deluge.query;

public interface CriteriaOperator {
    public String getCriteriaString();
}
