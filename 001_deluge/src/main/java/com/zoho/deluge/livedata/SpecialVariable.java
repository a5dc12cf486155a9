package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.ExecutionReferencer;

/**
 * All variables implementing Special variable.
 * */
public interface SpecialVariable {

	/**
	 * Return the Special Variable sent to Deluge Program
	 * 
	 * @return Special variable
	 * */
	public String getSpecialVariableName();
    
	/**
	 * Return the Special Variable Group that has Defined this specialVariable
	 * 
	 * @return Special variable Group
	 * */
	public String getSpecialGroupName();


	public String getSpecialType();
	
	/**
	 * Returns the ID of the SpecialVariable
	 * 
	 * @return type
	 * */
	public Long getSpecialVariableID();
     
	/**
	 * Returns the Deluge dataType of the Special Variables
	 * 
	 * @return type
	 * */
	public DataTypes.DelugeType getSpecialDatatType();
	/**
	 * Returns the value of the Special Variables
	 * 
	 * @return value
	 * */
	public Object getSpecialValue();
    
	/**
	 * Sets the value of the SpecialVariables
	 * */
	public void setSpecialValue(Object value);

	/**
	 * Returns the current Special Identifier of this SpecialVariables
	 * @return the special identifier
	 */
	public SpecialIdentifier getSpecialIdentifier();
	/**
	 * Boxed Boolean, so an implementation may return null; callers that unbox it must handle that.
	 */
	Boolean isModifiable();
	String getType();

	/**
	 * Overload that also receives the running execution context; the single-argument setter has no
	 * such context.
	 */
	void setSpecialValue(Object obj, ExecutionReferencer executionReferencer);
}
