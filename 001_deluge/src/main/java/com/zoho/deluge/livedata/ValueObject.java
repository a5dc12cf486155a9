/*
 * Wraps a value used by Deluge code together with its origin: a referenced form (NView), a
 * component, primary keys, lookup values and a holder class. Building from an NView marks the
 * object as form-backed, and setting a component also sets the reference form and the dynamic
 * flag. In dynamic-entity mode, pks lists every matching key and
 * dynamicEntityDetails["fetchedRange"] counts how many have been loaded. isFetched compares a
 * key's position against that count, and fetchDynamicEntity loads the next batch and moves the
 * count forward.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.query.QueryConstructor;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ValueObject {
	private static final Logger LOGGER = Logger.getLogger(ValueObject.class.getName());
	Object value = null;
    boolean isNView = false;
    NView referenceForm = null;
    /**
     * Can stay null. addPks then throws NullPointerException, so setPKs has to be called first.
     */
    List<Long> pks = null;
    String formCompName = null;
    private boolean isDynamic = false;
    private boolean isDynamicEntity = false;
    private Long serviceID = null;
    /**
     * Starts as an empty map, so reads on a new object never see null. setDynamicEntityDetails can
     * replace it with null or with a map the caller still holds.
     */
    private HashMap<String, Object>dynamicEntityDetails = new HashMap<String, Object>();
    private NViewComponent nviewComp = null;
    private List<Object> lookupFieldValues = null;
    private List<Long> mainFormPKs = null;
    private boolean isSubFormCurrentEntity = false;
    /**
     * Only setHolderClass sets this flag and nothing resets it. Once a CollectionHolder has been
     * passed in, the flag stays true even if a non-collection holder is set later.
     */
    boolean isCollection = false;
    private DynamicValue dynamicValue = null;
    private DataTypes.DelugeType dataType = null;
    
    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public void setIsDynamicEntity(Boolean fetchDynamicEntity) {
		this.isDynamicEntity = fetchDynamicEntity;
	}    
    public boolean isDynamicEntity() {
		return isDynamicEntity ;
	}
    
    public void setDynamicEntityDetails(HashMap<String, Object> detail) {
		this.dynamicEntityDetails = detail;
	}
	public HashMap<String, Object> getDynamicEntityDetails() {
		return this.dynamicEntityDetails;
	}
	
    public ValueObject (Object entity) {
    	value = entity;
	}
    public ValueObject(NView nview){
		referenceForm = nview;
		isNView = true;
	}
    /**
     * Makes a shallow copy, so the pks list, lookup lists and details map are shared with the
     * source. fetchDynamicEntity on either object therefore moves fetchedRange for both.
     * serviceID, dataType, dynamicValue and isCollection are not carried over and start at their
     * defaults.
     */
    public static ValueObject getNewInstance(ValueObject toBeCloned) {
    	ValueObject newInstance = new ValueObject(toBeCloned.getValue());
    	newInstance.isDynamic = toBeCloned.isDynamic;
    	newInstance.referenceForm = toBeCloned.referenceForm;
    	newInstance.pks = toBeCloned.pks;
    	newInstance.isNView = toBeCloned.isNView;
    	newInstance.nviewComp = toBeCloned.nviewComp;
    	newInstance.formCompName = toBeCloned.formCompName;
    	newInstance.lookupFieldValues = toBeCloned.lookupFieldValues;
    	newInstance.mainFormPKs = toBeCloned.mainFormPKs;
    	newInstance.isSubFormCurrentEntity = toBeCloned.isSubFormCurrentEntity;
    	newInstance.dynamicEntityDetails = toBeCloned.dynamicEntityDetails;
    	newInstance.isDynamicEntity = toBeCloned.isDynamicEntity;
    	return newInstance;
    }
	public Object getValue () {
		return value;
	}

	public void setValue (Object value) {
		this.value = value;
	} 
	
	public boolean isNView () {
		return isNView;
	}

	public void setIsNView(boolean isNView){
		this.isNView = isNView;
	}

	public NView getReferenceForm() {
		return referenceForm;
	}
	 
	/**
	 * Marks the object as form-backed even when referenceform is null.
	 */
	public void setReferenceForm (NView referenceform) {
		referenceForm = referenceform;
		setIsNView(true); 
	}
	public boolean getIsSubFormCurrentEntity (){
		return isSubFormCurrentEntity;
	}
	public void setIsSubFormCurrentEntity (boolean isSubForm){
		isSubFormCurrentEntity = isSubForm;
	}
	/**
	 * value is replaced by the key list only when the list has at least one key. For example,
	 * setPKs([5]) sets value to [5], while an empty or null list still replaces pks but leaves
	 * value unchanged.
	 */
	public void setPKs(List<Long> pkValues){
		if(pkValues != null && pkValues.size() > 0){
			setValue(pkValues);
		}
		pks = pkValues;
	} 
	public List<Long> getMainFormPKs () {
		return mainFormPKs;
	}
	public void setMainFormPKs (List<Long> mainformPKValues) {
		mainFormPKs = mainformPKValues;
	}
	public List<Long> getPKs(){
		return pks;
	}
	public String getFormCompName (){
		return formCompName;
	}
	public void setFormCompName(String formComponentName){
		formCompName = formComponentName;
	}
	/**
	 * A null component leaves every field as it was. Otherwise the reference form becomes the
	 * component's referenced NView, and that call also sets isNView to true.
	 */
	public void setNViewComponent (NViewComponent nviewComponent) {
		if(nviewComponent != null){
			this.nviewComp = nviewComponent;
			setReferenceForm(nviewComponent.getRefNView());
			this.isDynamic = Boolean.TRUE;
		}
	}
	
	public NViewComponent getNViewComponent () {
		return this.nviewComp;
	}
	public boolean isDynamic() {
		return this.isDynamic;
	}
	
	public void setLookupFieldValues(List<Object> keyValues){
		lookupFieldValues = keyValues;
	}
	
	public List<Object> getLookupFieldValues(){
		return lookupFieldValues;
	}
	public void setHolderClass(DynamicValue dynamicValue) {
		this.dynamicValue = dynamicValue;
		// instanceof is false for null, so a null holder leaves isCollection unchanged.
		if(dynamicValue instanceof CollectionHolder) {
			isCollection = true; 
		}
	}
	public boolean isCollection () {
		return isCollection;
	}
	public DynamicValue getHolderClass(){
		return dynamicValue;
	}
	public void setServiceID(Long serviceID) {
		this.serviceID  = serviceID;
	}
	public Long getServiceID() {
		return serviceID;
	}
	/**
	 * Appends to the same list object that was passed to setPKs, so the caller's list grows too.
	 * This throws if pks is null or if that list does not support additions.
	 */
	public void addPks(List<Long> pks){
		this.pks.addAll(pks);
	}
	
	// check for pk fetched or not
	public boolean isFetched(Long key) {
		if(isDynamicEntity()) {
			// For example, if pks is [7, 8, 9, ...] and fetchedRange is 10, key 9 sits at index 2
			// and counts as fetched. A key missing from pks has index -1 and so also counts as
			// fetched. fetchedRange has to be set, or unboxing null throws NullPointerException.
			return pks.indexOf(key) < ((Integer)dynamicEntityDetails.get("fetchedRange"));
		}
		return true;
	}
	
	// fetch the next batch of up to 10 pending entities into the form's EntitySet and advance the fetched range
	public List<Long> fetchDynamicEntity(){
		try {
			// The map must hold "queryConstructor", "query", "fetchedRange" and "liveAppData". Any
			// failure, including a cast or missing form, is logged and rethrown to the caller.
			QueryConstructor queryCons = (QueryConstructor)dynamicEntityDetails.get("queryConstructor");
			SelectQuery q = (SelectQuery)dynamicEntityDetails.get("query");
			
			Integer fetchedRange = (Integer)dynamicEntityDetails.get("fetchedRange");
			RunTimeApp rta = (RunTimeApp)dynamicEntityDetails.get("liveAppData");
			// Without liveAppData no query runs and fetchedRange stays as it was.
			if(rta != null) {
				// The form is found by the query's table name. If no form is found, the null
				// result throws here and the exception is logged and rethrown below.
				EntitySet entityHistory = rta.getFormFromTable(q.getTableName()).getEntitySet();
				int startIndex = fetchedRange;
				// For example, with 25 keys and fetchedRange 20, startIndex is 20 and endIndex is
				// 25 rather than 30. Keys 20 to 24 are loaded, and the next call then passes an
				// empty sub-list.
				int endIndex = fetchedRange + 10 <= pks.size() ?  fetchedRange + 10 : pks.size();
				queryCons.fetchAndFillEnities(q, pks.subList(startIndex,endIndex),entityHistory);
				// The new range is written back into the same map, so isFetched and the next call
				// both see it.
				dynamicEntityDetails.put("fetchedRange", endIndex);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
		// Returns null whenever no exception is thrown. The fetched records reach callers through
		// the form's EntitySet, not through this return value.
		return null;
	}
	
	public void setDataType(DataTypes.DelugeType type) {
		this.dataType = type;
	}
	
	public DataTypes.DelugeType getDataType() {
		return this.dataType;
	}
	
}
