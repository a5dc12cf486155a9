/*
 * Defines the holder for one script variable's runtime value: either a plain value, or a form
 * record set described by its reference form, component, primary keys, lookup values and select
 * query. Callers such as WorkflowResult read and change these holders in place, switching the
 * NView, collection and data-type flags as assignments change. Record-backed values are walked
 * with getIterator, hasNext and updatetoNextElement, while getValue(Long) and getAggregateValue
 * resolve a value for one primary key. returnClone gives a separate holder, and
 * clearPreviousObjectReferences drops record references before a null is stored.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.analyzer.ColumnReferencer;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface ValueInterface {

    boolean isOldValue();

    void setOldValue(boolean flag);

    void setValue(Object val);

    void setCollection(boolean collection);

    boolean isCollection();

    boolean isNView();

    void setIsNView(boolean flag);

    void setReferenceForm(NView referenceForm);

    boolean isCurrentEntity();

    void setIsCurrentEntity(boolean flag);

    void setPKs(List<Long> pks);

    void setValuesVsPks(Map valuesVsPks);

    Map getValuesVsPks();

    List<Long> getMainFormPKs();

    void setMainFormPKs(List<Long> mainFormPKs);

    List<Long> getPKs();

    void setNViewComponent(NViewComponent nViewComponent);

    NViewComponent getNViewComponent();

    boolean IsDynamic();

    void setLookupFieldValues(List<Object> values);

    List<Object> getLookupFieldValues();

    void setDataType(DataTypes.DelugeType dataType);

    DataTypes.DelugeType getDataType();

    void setSelectQuery(SelectQuery selectQuery);
    SelectQuery getSelectQuery();
    boolean isDotType();

    Object getValue();

    String getFormCompName();

    void setFormCompName(String name);

    NView getReferenceForm();

    NViewComponent getrefComponent();

    Object getValue(Long pk) throws Exception;

    Object getAggregateValue(String combinedExpression, Long pk) throws Exception;

    Iterator getIterator() throws Exception;

    void updatetoNextElement();

    boolean hasNext() throws Exception;

    boolean isGroupFieldValObj();

    void addFormfields(ColumnReferencer colRef) throws  Exception;

    void addComponents(HashMap<Long, ColumnReferencer> refVsComponentName, Long mainFormId, ExecutionReferencer executionReferencer) throws Exception;

    ValueInterface returnClone();

    void clearPreviousObjectReferences();
}
