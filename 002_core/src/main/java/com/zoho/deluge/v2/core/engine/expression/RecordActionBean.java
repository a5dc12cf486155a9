/*
 * Carries the parameters of one record action on a module from the code that builds it to a
 * ModuleManager's validate and execute methods. Each field is set through its setter and read back
 * through its getter, with no checks or copying. As a result, caller and manager share the same
 * map, list and array objects. Fields may stay null until set, and the MonotonicNonNull default
 * tells the nullness checker that a field, once non-null, stays non-null.
 */
package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.expression.criteria.CriteriaData;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(MonotonicNonNull.class)
public class RecordActionBean {

    private String moduleName;
    /**
     * Keyed by field path arrays; Java arrays compare by identity, so a lookup finds an entry only
     * with the very same String[] object used to put it, not a new array with equal segments.
     */
    private Map<String[], Set<Class<? extends DelugeObject>>> valuesDataTypes;
    /**
     * Also keyed by path array identity, so the value and the type set for one field are found
     * together only if both maps were filled with the same array object.
     */
    private Map<String[], DelugeObject> values;
    private CriteriaData criteria;
    /**
     * Boxed, so an absent record id reads as null rather than zero.
     */
    private Long recordId;

    private String sortColumn;
    private Object startRange;
    private Object endRange;
    /**
     * Boxed, so an unset sort direction reads as null rather than false.
     */
    private Boolean isDesc;

    /**
     * Each entry is one field path given as its name segments.
     */
    private List<String[]> selectedFields;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Map<String[], Set<Class<? extends DelugeObject>>> getValuesDataTypes() {
        return valuesDataTypes;
    }

    public void setValuesDataTypes(Map<String[], Set<Class<? extends DelugeObject>>> valueDataTypes) {
        this.valuesDataTypes = valueDataTypes;
    }

    public Map<String[], DelugeObject> getValues() {
        return values;
    }

    public void setValues(Map<String[], DelugeObject> values) {
        this.values = values;
    }

    public CriteriaData getCriteria() {
        return criteria;
    }

    public void setCriteria(CriteriaData criteria) {
        this.criteria = criteria;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public Object getStartRange() {
        return startRange;
    }

    public void setStartRange(Object startRange) {
        this.startRange = startRange;
    }

    public Object getEndRange() {
        return endRange;
    }

    public void setEndRange(Object endRange) {
        this.endRange = endRange;
    }

    public Boolean getDesc() {
        return isDesc;
    }

    public void setDesc(Boolean desc) {
        isDesc = desc;
    }

    public List<String[]> getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(List<String[]> selectedFields) {
        this.selectedFields = selectedFields;
    }

}
