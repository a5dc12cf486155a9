/*
 * Looks up records in a view's table by matching the given values against either the primary-key
 * column or the base component's column. It selects the primary key and the component column, plus
 * the sub-columns of each component named in columnList. The query interface runs the query and
 * its map of entity sets is returned. When nothing matches and the base component is an
 * integration component, data is fetched from the external integration using only the first value.
 */
package com.zoho.deluge.util;

import com.adventnet.ds.query.Column;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RunTimeUtil {
    private static final Logger LOGGER = Logger.getLogger(RunTimeUtil.class.getName());
      /**
       * With isPk true the criteria match the primary key. With false they match the component
       * column. columnList entries must be link names of components in nview, because the
       * looked-up component is dereferenced without a check.
       */
      public static HashMap<String,EntitySet> getPkValues(NView nview, NViewComponent baseComp, Object valueArray, ExecutionReferencer referencer, List<String> columnList, boolean isPk) throws Exception {
        String columnName = null;
        columnName = isPk ?nview.getPk():baseComp.getColumnName();
        String table = nview.getTableName();
        SelectQuery query = new SelectQuery(new Table(table));
        Column column = new Column(table, columnName);
        QueryUtil.setColumnDataType(column, table);
        query.setCriteria(Util.getTransformedCriteria(column, valueArray));
        query.addSelectColumn(new SelectColumn(new Table(table),nview.getPk()));
        // Both branches select the component's column, since columnName already equals it when
        // isPk is false.
        query.addSelectColumn(new SelectColumn(new Table(table),isPk?baseComp.getColumnName():columnName));
        try{
            LOGGER.log(Level.INFO, "COMBINED VALUE::getPkValues::columnName:: {0} ---{1}",new Object[]{columnName,nview.getPk()});
         }catch(Exception ex){
             LOGGER.log(Level.INFO, "COMBINED VALUE::getPkValues:EX1::: ");
         }
         for (int i = 0; i < columnList.size(); i++) {
            String compLinkName = columnList.get(i);
            NViewComponent nviewComp = nview.getNViewCompDetail(compLinkName);
            QueryUtil.addSubCols(query, nview, nviewComp.getComponentID(), null, null, null);
        }
        HashMap<String,EntitySet> obj =referencer.getQueryInterface().fetchRecords(query, referencer);
        // The fallback needs valueArray to be an Object[] with at least one element; a null first
        // value leaves the empty result unchanged.
        if(obj.isEmpty() && baseComp.isIntegrationComponent()){
            List valList = new ArrayList(Arrays.asList((Object[])valueArray));
            if(valList.get(0)!=null){
                obj = referencer.getExternal().fetchIntegrationData(baseComp, valList.get(0).toString());
            }
        }
        try{
            LOGGER.log(Level.INFO, "COMBINED VALUE::getPkValues:STEP::: {0}",new Object[]{obj});
         }catch(Exception ex){
             LOGGER.log(Level.INFO, "COMBINED VALUE::getPkValues:STEPEX::: ");
         }
        return obj;
    }
}
