/*
 * Holds a value produced while a script runs, together with what it refers to: a form, a
 * component, primary keys, lookup values and a key-to-value map. One copy factory takes another
 * ValueInterface and assigns its lists and map directly, so they are shared, not duplicated. The
 * other rebuilds from a CacheableValueObject, resolving form and component IDs through a
 * SymbolTable. Setters keep flags in step: setReferenceForm always sets isNView, setNViewComponent
 * also sets the form, the dynamic flag and narrows isCollection, and setPKs can replace the value.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DotType;
import com.zoho.deluge.analyzer.ColumnReferencer;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalValueObject implements ValueInterface {
	Object value = null;
	boolean isNView = false;
	NView referenceForm = null;
	List<Long> pks = null;
	String formCompName = null;

	private boolean isDynamic = false;
	private DataTypes.DelugeType dataType = null;
	private NViewComponent nviewComp = null;
	private List<Object> lookupFieldValues = null;
	private List<Long> mainFormPKs = null;
	private boolean isCurrentEntity = false;
	/**
	 * Starts true; setNViewComponent can only keep it or turn it off, and only setCollection turns
	 * it back on.
	 */
	private boolean isCollection = true;
	/**
	 * The only reference field that starts non-null, yet the first getNewInstance can still set it
	 * to null, for example when copying an ExternalValueObject.
	 */
	private Map valuesVsPks = new HashMap();
	private SelectQuery selQuery = null;
	private boolean isOldValue = false;

	/**
	 * Wraps a form: value stays null, isNView is true and isCollection keeps its default of true.
	 */
	public static LocalValueObject getInstance(NView form) {
		return new LocalValueObject(form);
	}
	
	public boolean isOldValue() {
		return isOldValue;
	}
	public void setOldValue(boolean isOldValue) {
		this.isOldValue = isOldValue;
	}
	
	public LocalValueObject(Object value) {
		this.value = value;
	}
	
	private LocalValueObject(NView form) {
		this.referenceForm = form;
		this.isNView = true;

	}
	/**
	 * dataType and selQuery are not copied and stay null in the new instance; everything else is
	 * taken by reference from actual.
	 */
	public static ValueInterface getNewInstance(ValueInterface actual) {
		LocalValueObject newInstance = new LocalValueObject(actual.getValue());
		newInstance.isDynamic = actual.IsDynamic();
		newInstance.referenceForm = actual.getReferenceForm();
		newInstance.pks = actual.getPKs();
		newInstance.isNView = actual.isNView();
		newInstance.nviewComp = actual.getNViewComponent();
		newInstance.formCompName = actual.getFormCompName();
		newInstance.lookupFieldValues = actual.getLookupFieldValues();
		newInstance.mainFormPKs = actual.getMainFormPKs();
		newInstance.isCurrentEntity = actual.isCurrentEntity();
		newInstance.isCollection = actual.isCollection();
		newInstance.valuesVsPks = actual.getValuesVsPks();
		newInstance.isOldValue = actual.isOldValue();
		return newInstance;
	}

	/**
	 * pks, lookupFieldValues and mainFormPKs are not restored, so they come back null and
	 * valuesVsPks comes back as a fresh empty map.
	 */
	public static ValueInterface getNewInstance(CacheableValueObject actual, SymbolTable symbolTable) throws Exception {
		LocalValueObject newInstance = new LocalValueObject(actual.getValue());
		newInstance.isDynamic = actual.IsDynamic();
		// A null form ID skips both lookups, leaving referenceForm and nviewComp null.
		if(actual.getReferenceFormID()!=null) {
			newInstance.referenceForm = actual.getReferenceForm(symbolTable);
			newInstance.nviewComp = actual.getNViewComponent(symbolTable);
		}
		newInstance.isNView = actual.isNView();
		newInstance.formCompName = actual.getFormCompName();
		newInstance.isCurrentEntity = actual.isCurrentEntity();
		newInstance.isCollection = actual.isCollection();
		newInstance.isOldValue = actual.isOldValue();
		return newInstance;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setCollection(boolean isCollection) {
		this.isCollection = isCollection;
	}

	public boolean isCollection() {
		return isCollection;
	}

	public boolean isNView() {
		return isNView;
	}

	public void setIsNView(boolean isNView) {
		this.isNView = isNView;

	}

	@Override
	public NView getReferenceForm() {
		return referenceForm;
	}

	@Override
	public void setReferenceForm(NView referenceForm) {
		this.referenceForm = referenceForm;
		// Sets isNView to true even when referenceForm is null.
		setIsNView(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isCurrentEntity() {
		return isCurrentEntity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setIsCurrentEntity(boolean isCurrentEntity) {
		this.isCurrentEntity = isCurrentEntity;

	}

	@Override
	public void setPKs(List<Long> pkValues) {
		// a non-empty PK list also becomes the value
		if (pkValues != null && pkValues.size() > 0) {
			setValue(pkValues);
		}
		// pks is stored even when null or empty; in those cases value is left as it was.
		this.pks = pkValues;

	}

	public void setValuesVsPks(Map valuesVsPks) {
		this.valuesVsPks = valuesVsPks;
	}

	public Map getValuesVsPks() {
		return valuesVsPks;
	}

	@Override
	public List<Long> getMainFormPKs() {
		return mainFormPKs;
	}

	@Override
	public void setMainFormPKs(List<Long> mainFormPKs) {
		this.mainFormPKs = mainFormPKs;

	}

	@Override
	public List<Long> getPKs() {
		return pks;
	}

	public String getFormCompName() {
		return formCompName;
	}

	public void setFormCompName(String formCompName) {
		this.formCompName = formCompName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setNViewComponent(NViewComponent nviewComp) {
		if (nviewComp != null) {
			this.nviewComp = nviewComp;
			// Narrows only: a multi-select component keeps the current flag, any other makes it
			// false. For example, true with a single-select gives false.
			isCollection = this.nviewComp.isMultiSelectComponent() && isCollection;
			// A group field points at its own NView, any other field at its referenced NView;
			// either way isNView becomes true.
			setReferenceForm(this.nviewComp.isGroupField() ? this.nviewComp.getNView() : this.nviewComp.getRefNView());
			this.isDynamic = Boolean.TRUE;
		} else {
			// Clearing the component leaves referenceForm, isNView and isCollection as they were.
			this.nviewComp = null;
			this.isDynamic = Boolean.FALSE;
		}
	}
	public NViewComponent getNViewComponent() {
		return nviewComp;
	}

	@Override
	public boolean IsDynamic() {
		return isDynamic;
	}

	@Override
	public void setLookupFieldValues(List<Object> lookupFieldValues) {
		this.lookupFieldValues = lookupFieldValues;
	}

	@Override
	public List<Object> getLookupFieldValues() {
		return lookupFieldValues;
	}

	@Override
	public void setDataType(DataTypes.DelugeType type) {
		this.dataType = type;

	}

	@Override
	public DataTypes.DelugeType getDataType() {
		return dataType;
	}

	@Override
	public void setSelectQuery(SelectQuery sQuery) {
		this.selQuery = sQuery;
	}

	@Override
	public SelectQuery getSelectQuery() {
		return selQuery;
	}

	@Override
	public boolean isDotType() {
		// Follows the runtime class of value, so it changes whenever setValue or a non-empty
		// setPKs replaces the value.
		return value instanceof DotType;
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
	public void addComponents(HashMap<Long, ColumnReferencer> colrefmap, Long sourcefcid, ExecutionReferencer referencer) throws Exception {

	}

	@Override
	public boolean isGroupFieldValObj() {
		// Null-safe: with no component this is false.
		return nviewComp != null && nviewComp.isGroupField();
	}
	
	@Override
	public ValueInterface returnClone() {
		
		return null;
	}
	
	@Override
	public void clearPreviousObjectReferences() {
		// setPKs with an empty list leaves value unchanged. Each collection is replaced with a new
		// empty one rather than cleared in place, so lists shared through getNewInstance keep
		// their contents.
		setPKs(new ArrayList<Long>());
		setLookupFieldValues(new ArrayList<Object>());
		setMainFormPKs(new ArrayList<Long>());
		setValuesVsPks(new HashMap<Long, Object>());
	}

	@Override
	public void addFormfields(ColumnReferencer colref) throws Exception {

	}
}
