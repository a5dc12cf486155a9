// Stand-in for the platform's client-side field address: form, field, subform row and sub-field that a client task acts on.
package com.adventnet.workengine.message;

import java.util.Objects;

public class FieldDetails {

	private final String formName;
	private final String subFormName;
	private final String fieldName;
	private boolean groupField;
	private String subFieldName;
	private Object recId;
	private int errorLine = -1;

	public FieldDetails(String formName, String fieldName) {
		this(formName, null, fieldName, false, null, null);
	}

	/** A sub-field of a group field (such as one part of a name or address field). */
	public FieldDetails(String formName, String fieldName, boolean groupField, String subFieldName) {
		this(formName, null, fieldName, groupField, subFieldName, null);
	}

	/** A field of a subform. */
	public FieldDetails(String formName, String subFormName, String fieldName) {
		this(formName, subFormName, fieldName, false, null, null);
	}

	/** A field of one subform row. */
	public FieldDetails(String formName, String subFormName, String fieldName, Object recId) {
		this(formName, subFormName, fieldName, false, null, recId);
	}

	public FieldDetails(String formName, String subFormName, String fieldName, boolean groupField, String subFieldName, Object recId) {
		this.formName = formName;
		this.subFormName = subFormName;
		this.fieldName = fieldName;
		this.groupField = groupField;
		this.subFieldName = subFieldName;
		this.recId = recId;
	}

	public String getFormName() {
		return formName;
	}

	public String getSubFormName() {
		return subFormName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isGroupField() {
		return groupField;
	}

	public void setGroupField(boolean groupField) {
		this.groupField = groupField;
	}

	public String getSubFieldName() {
		return subFieldName;
	}

	public void setSubFieldName(String subFieldName) {
		this.subFieldName = subFieldName;
	}

	public Object getRecId() {
		return recId;
	}

	public void setRecId(Object recId) {
		this.recId = recId;
	}

	/** The script line of the statement; not part of the field's identity. */
	public int getErrorLine() {
		return errorLine;
	}

	public void setErrorLine(int errorLine) {
		this.errorLine = errorLine;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof FieldDetails)) {
			return false;
		}
		FieldDetails field = (FieldDetails) other;
		return groupField == field.groupField && Objects.equals(formName, field.formName) && Objects.equals(subFormName, field.subFormName)
				&& Objects.equals(fieldName, field.fieldName) && Objects.equals(subFieldName, field.subFieldName) && Objects.equals(recId, field.recId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(formName, subFormName, fieldName, groupField, subFieldName, recId);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(String.valueOf(formName));
		if (subFormName != null) {
			text.append('.').append(subFormName);
		}
		text.append('.').append(fieldName);
		if (subFieldName != null) {
			text.append('.').append(subFieldName);
		}
		if (recId != null) {
			text.append('[').append(recId).append(']');
		}
		return text.toString();
	}
}
