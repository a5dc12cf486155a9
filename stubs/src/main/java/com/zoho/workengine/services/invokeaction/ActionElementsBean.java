// Stand-in for the platform's description of one input of an invoke action.
package com.zoho.workengine.services.invokeaction;

public class ActionElementsBean {

	private final String name;
	private final int sequenceNumber;
	private final String fieldType;
	private final String fieldGroup;
	private final boolean dynamic;
	private final boolean mandatory;

	/** fieldType is a script data type name such as "STRING"; null accepts any. */
	public ActionElementsBean(String name, int sequenceNumber, String fieldType, String fieldGroup, boolean dynamic, boolean mandatory) {
		this.name = name;
		this.sequenceNumber = sequenceNumber;
		this.fieldType = fieldType;
		this.fieldGroup = fieldGroup;
		this.dynamic = dynamic;
		this.mandatory = mandatory;
	}

	public String getName() {
		return name;
	}

	/** Position of the input, from 1. */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public String getFieldType() {
		return fieldType;
	}

	/** The group an input belongs to; such inputs take a map. */
	public String getFieldGroup() {
		return fieldGroup;
	}

	/** True when the input's fields are known only at run time; it takes a map. */
	public boolean isDynamic() {
		return dynamic;
	}

	public boolean isMandatory() {
		return mandatory;
	}
}
