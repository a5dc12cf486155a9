/*
 * Stands for a value that lives outside the current script and keeps nothing except the reference
 * form given to its constructor. Every setter ignores its argument, and every getter other than
 * getReferenceForm returns null or false. A reader therefore sees no value, no keys and no
 * collection. CacheableValueObject.getNewInstance treats any such object as EXTERNAL and keeps
 * only its form's ID.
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

public class ExternalValueObject implements ValueInterface {
	protected NView refForm = null;

	/**
	 * refForm may be null here, but CacheableValueObject.getNewInstance calls getFormID on it, so
	 * objects passed there need a form.
	 */
	public ExternalValueObject(NView refForm) {
		this.refForm = refForm;
	}

	@Override
	public boolean isOldValue() {
		return false;
	}

	@Override
	public void setOldValue(boolean isOldValue) {
	}

	@Override
	public Object getValue() {
		// Always null, so a cached copy of an external object carries no value.
		return null;
	}

	@Override
	public void setValue(Object value) {
	}

	@Override
	public void setCollection(boolean isCollection) {

	}

	@Override
	public boolean isCollection() {
		// Returns false, while a CacheableValueObject built from this object keeps its default of
		// true.
		return false;
	}

	@Override
	public boolean isNView() {
		return false;
	}

	@Override
	public void setIsNView(boolean isNView) {
	}

	@Override
	public NView getReferenceForm() {
		return refForm;
	}

	@Override
	public void setReferenceForm(NView referenceForm) {
	}

	@Override
	public boolean isCurrentEntity() {
		return false;
	}

	@Override
	public void setIsCurrentEntity(boolean isCurrentEntity) {
	}

	@Override
	public void setPKs(List<Long> pkValues) {
	}

	@Override
	public void setValuesVsPks(Map valuesVsPks) {
	}

	@Override
	public Map getValuesVsPks() {
		return null;
	}

	@Override
	public List<Long> getMainFormPKs() {
		return null;
	}

	@Override
	public void setMainFormPKs(List<Long> mainFormPKs) {
	}

	@Override
	public List<Long> getPKs() {
		return null;
	}

	@Override
	public String getFormCompName() {
		return null;
	}

	@Override
	public void setFormCompName(String formCompName) {
	}

	@Override
	public void setNViewComponent(NViewComponent nviewComp) {
	}

	@Override
	public NViewComponent getNViewComponent() {
		return null;
	}

	@Override
	public boolean IsDynamic() {
		return false;
	}

	@Override
	public void setLookupFieldValues(List<Object> lookupFieldValues) {
	}

	@Override
	public List<Object> getLookupFieldValues() {
		return null;
	}

	@Override
	public void setDataType(DataTypes.DelugeType type) {
	}

	@Override
	public DataTypes.DelugeType getDataType() {
		return null;
	}

	@Override
	public void setSelectQuery(SelectQuery sQuery) {
	}

	@Override
	public SelectQuery getSelectQuery() {
		return null;
	}

	@Override
	public boolean isDotType() {
		return false;
	}

	@Override
	public NViewComponent getrefComponent() {
		return null;
	}

	@Override
	public Object getValue(Long fcid) throws Exception {
		return null;
	}

	@Override
	public Object getAggregateValue(String func, Long fcid) throws Exception {
		return null;
	}

	@Override
	public Iterator getIterator() throws Exception {
		return null;
	}

	@Override
	public void updatetoNextElement() {

	}

	@Override
	public boolean hasNext() throws Exception {
		return false;
	}

	@Override
	public void addComponents(HashMap<Long, ColumnReferencer> colrefmap, Long sourcefcid, ExecutionReferencer referencer)
			throws Exception {
	}

	@Override
	public boolean isGroupFieldValObj() {
		return false;
	}

	@Override
	public ValueInterface returnClone() {
		return null;
	}

	@Override
	public void clearPreviousObjectReferences() {		
	}

	@Override
	public void addFormfields(ColumnReferencer colref) throws Exception {		
	}

}
