/*
 * Declares the record-store operations a script run relies on: inserting, deleting, updating and
 * fetching form records, aggregate and single-column lookups, primary-key listing, and a store of
 * the current entity keyed by form name. An ExecutionReferencer is handed in through
 * setReferencer, and implementations are closed as AutoCloseable resources.
 */
package com.zoho.deluge.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.creator.cpa.field.SortField;
import com.zoho.creator.cpa.query.Range;
import com.zoho.creator.cpa.query.criteria.FieldCriteria;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.CriteriaFormer;
import com.zoho.deluge.query.FCIDContainer;
import com.zoho.deluge.query.QueryFormer;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.HashMap;
import java.util.List;

/**
 * Because close comes from AutoCloseable with a throws Exception clause, a try-with-resources
 * block around a DataSource must catch or declare Exception.
 */
public interface DataSource extends AutoCloseable
{
    public void setReferencer(ExecutionReferencer referencer);
    public Long insertRecords(Long formId,HashMap<Long,Object> recordData) throws Exception;
    public int deleteRecords(Long formId,CriteriaFormer cri) throws Exception;
    public Object fetchRecordData(QueryFormer queryFormer,FCIDContainer container,boolean applyFC) throws Exception;
    public Object fetchRecordValue(ValueInterface recordValueInterface,List<Object> fieldList,boolean fetchAll) throws Exception;
    public ValueInterface fetchRecords(QueryFormer queryFormer) throws Exception;
    public Object getAggregateValue (ValueInterface criteria,String dupProperty,Long fieldID) throws Exception;
    public void addCurrentFormEntity(String formName,ValueInterface entity);
    public ValueInterface getCurrentFormEntity(String formName);
    public List<Long> getPKValues(Long formId,FieldCriteria fieldCriteria,SortField[] sortFields,Range range) throws Exception;
    public List<Long> getRecordValues(QueryFormer recordQuery,FieldCriteria fieldCriteria) throws Exception;
    /**
     * The two updateRecord overloads differ in how target records are chosen: here by a query
     * former plus field criteria and an explicit form id, in the next by an already built
     * ValueInterface criteria.
     */
    public Long updateRecord(QueryFormer recordQuery,FieldCriteria fieldCriteria,Long formId,List<Object> fieldIds,HashMap<Long,Object> passedMap) throws Exception;
    public Long updateRecord(ValueInterface recordCriteria,List<Object> fieldIds,HashMap<Long,Object> passedMap) throws Exception;
    public Object getValueForColumn(String tableDetails, Criteria criteria, Column primaryTable, NViewComponent viewField)throws Exception ;

}
