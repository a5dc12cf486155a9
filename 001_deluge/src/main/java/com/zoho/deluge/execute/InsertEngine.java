/*
 * Inserts form records by handing the work to the query interface of the shared
 * ExecutionReferencer, with the error line this engine was built with. A helper builds the
 * component ID to value map that insert expects, reading each form component's value out of an
 * entity by column name.
 */
package com.zoho.deluge.execute;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.ExternalInterface;
import com.zoho.deluge.query.InsertQuery;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class InsertEngine {

    ExecutionReferencer reference = null;
    /**
     * Source line reported with insert failures, fixed for the life of this engine.
     */
    int errorLine;

    public InsertEngine(ExecutionReferencer reference, int errorLine) {
        this.reference = reference;
        this.errorLine = errorLine;
    }

    private ExecutionReferencer getReference() {
        return reference;
    }

    private void fileError(ExecutionException eex) {
        getReference().getResultant().fileError(eex);
    }

    protected ExternalInterface getExternal() {
        return getReference().getExternal();
    }

    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());

    /**
     * Adds no logic of its own: every argument plus the error line and referencer go straight to
     * insertRecords.
     */
    public HashMap<String, Long> execute(NView formNview, HashMap<Long, Object> formComps, InsertQuery insertQuery, HashMap<Long, Long> groupFormComps, boolean isInsertTask) throws Exception, SQLException, QueryConstructionException {
        return getReference().getQueryInterface().insertRecords(formNview, formComps, insertQuery, groupFormComps, isInsertTask, errorLine, getReference());
    }

    public HashMap<Long, Object> getCompidVSvalue(NView refNView, Entity entity) {

        HashMap<Long, Object> formComps = new HashMap<>();

        Iterator<NViewComponent> formCompBeans = refNView.getNViewComponents().iterator();

        entity.getColumns();

        while (formCompBeans.hasNext()) {

            NViewComponent formComp = formCompBeans.next();
            // A related table name, when set, takes the place of the column name as the entity
            // key.
            String columnName = formComp.getRelTableName() != null ? formComp.getRelTableName() : formComp.getColumnName();
            // Components whose key the entity lacks are left out of the map rather than mapped to
            // null.
            if(entity.hasColumn(columnName)) {
                formComps.put(formComp.getComponentID(), entity.getValue(columnName));
            }
        }

        return formComps;

    }

}
