// Stand-in for the host application's record store API: the host's records are not part of this build, so every call refuses.
package com.zoho.creator.cpa.manager;

import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.query.Range;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.creator.cpa.util.CPAEnums;

import java.util.List;

/**
 * The record store belongs to the host application that embeds the engine; scripts reach it here
 * only when the host turns the CPA path on. Without that host each call throws
 * UnsupportedOperationException, which the callers report as a failed record action.
 */
public class QueryManager {

    private static final QueryManager INSTANCE = new QueryManager();

    private QueryManager() {
    }

    public static QueryManager getInstance() {
        return INSTANCE;
    }

    public static QueryManager getInstance(CPAEnums.DataContext context) {
        return INSTANCE;
    }

    /** The primary keys of the form's records that match, in sort order, within the range. */
    public List<Long> getPKValues(Long formId, FieldCriteria criteria, SortField[] sortFields, Range range) {
        throw new UnsupportedOperationException("No host record store: cannot fetch records of form " + formId);
    }

    /** Deletes the form's records that match. */
    public void delete(Long formId, FieldCriteria criteria) {
        throw new UnsupportedOperationException("No host record store: cannot delete records of form " + formId);
    }
}
