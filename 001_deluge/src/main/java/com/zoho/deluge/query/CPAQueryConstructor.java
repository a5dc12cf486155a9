package com.zoho.deluge.query;

import com.zoho.creator.cpa.manager.QueryManager;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.creator.cpa.util.CPAEnums;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CPAQueryConstructor {
    private static final Logger LOGGER = Logger.getLogger(CPAQueryConstructor.class.getName());
    
    /**
     * Failures are logged and rethrown as an unchecked exception, so a caller can tell that the delete did not take place.
     */
    public void delete(Long formID, FieldCriteria fieldCriteria) {
        try {
            LOGGER.log(Level.SEVERE, "::::Delete Record using CPA ::::");
            QueryManager queryManager = QueryManager.getInstance(CPAEnums.DataContext.DELUGE);
            queryManager.delete(formID, fieldCriteria);
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "::::Delete Record failed using CPA ::::", ex);
            throw new RuntimeException("::::Delete Record failed using CPA ::::", ex);
        }
    }
}
