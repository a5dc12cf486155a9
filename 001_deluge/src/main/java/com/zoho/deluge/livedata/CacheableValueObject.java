/*
 * Keeps a storable snapshot of a ValueInterface, holding its form and component as Long IDs rather
 * than NView objects. getNewInstance fills it: a LocalValueObject has every tracked flag copied
 * and is tagged LOCAL, and any other implementation is tagged EXTERNAL with only its value and
 * reference form ID kept. getReferenceForm and getNViewComponent turn the stored IDs back into
 * objects through a SymbolTable supplied by the caller.
 */
package com.zoho.deluge.livedata;

import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;

public class CacheableValueObject {

	public enum ValueObjectType {
		LOCAL,EXTERNAL
	}
	
	private ValueObjectType type;
	private Object value;
	
	private boolean isNView = false;
	private Long referenceFormID = null;
	private String formCompName = null;
	
	private boolean isDynamic = false;
	private Long nviewCompID = null;

	private boolean isCurrentEntity = false;
	/**
	 * Defaults to true, so an instance made with the public constructor alone reports itself as a
	 * collection.
	 */
	private boolean isCollection = true;
	private boolean isOldValue = false; 

	public CacheableValueObject(Object value) {
		this.value = value;
	}
	/**
	 * Leaves value and type null until a factory fills them.
	 */
	protected CacheableValueObject() {
	}

	public ValueObjectType getType() {
		return this.type;
	}

	public Object getValue() {
		return this.value;
	}
	
	public boolean IsDynamic() {
		return isDynamic;
	}

	public NView getReferenceForm(SymbolTable symbolTable) throws Exception {
		return symbolTable.getNView(referenceFormID);
	}
	public boolean isNView() {
		return isNView;
	}
	
	public NViewComponent getNViewComponent(SymbolTable symbolTable) throws Exception {
		// Goes through getReferenceForm first, so referenceFormID must be set as well as
		// nviewCompID.
		return getReferenceForm(symbolTable).getNViewCompDetail(nviewCompID);

	}
	
	public String getFormCompName() {
		return formCompName;
	}
	
	public boolean isCurrentEntity() {
		return isCurrentEntity;
	}

	public boolean isCollection() {
		return isCollection;
	}
	public boolean isOldValue() {
		return isOldValue;
	}
	
	public static CacheableValueObject getNewInstance(ValueInterface actual) {
		CacheableValueObject newInstance = new CacheableValueObject(actual.getValue());
		if(actual instanceof LocalValueObject) {
			newInstance.type = ValueObjectType.LOCAL;
			newInstance.isDynamic = actual.IsDynamic();
			// Form and component are null-checked here, so a local object without them stores null
			// IDs.
			newInstance.referenceFormID = actual.getReferenceForm()!= null? actual.getReferenceForm().getFormID() : null;
			newInstance.isNView = actual.isNView();
			newInstance.nviewCompID = actual.getNViewComponent()!= null? actual.getNViewComponent().getComponentID(): null;
			newInstance.formCompName = actual.getFormCompName();
			newInstance.isCurrentEntity = actual.isCurrentEntity();
			newInstance.isCollection =actual.isCollection();
			newInstance.isOldValue =actual.isOldValue();
		}else {
			newInstance.type = ValueObjectType.EXTERNAL;
			// Here getReferenceForm() is dereferenced without a null check, so a non-local value
			// must carry a form. The remaining fields keep their defaults, including isCollection
			// true and isDynamic false.
			newInstance.referenceFormID = actual.getReferenceForm().getFormID();
		}
		return newInstance;
	}
	public Long getReferenceFormID() {
		return referenceFormID;
	}
	
}
