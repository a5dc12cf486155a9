package com.zoho.deluge.livedata;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class depicts unique identification of a special variable. This has
 * three fields (namely): VarType - Variable type Group name - Name of the group
 * VarName - Name of the variable
 */
public class SpecialIdentifier {
	private String varType;
	private String varName;
	private String groupName;

	private static Logger logger = Logger.getLogger(SpecialIdentifier.class.getName());

	/**
	 * 
	 * @param varType   Variable type
	 * @param groupName Name of the group
	 * @param varName   Name of the variable
	 */
	public SpecialIdentifier(String varType, String groupName, String varName) {
		this.varType = varType;
		this.groupName = groupName;
		this.varName = varName;
	}

	/**
	 * 
	 * @return Returns Variable type
	 */
	public String getVariableType() {
		return varType;
	}

	/**
	 * 
	 * @return Returns Variable name
	 */
	public String getVarName() {
		return varName;
	}

	/**
	 * @return Returns Group name
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @return Hashcode based on variable name
	 */
	@Override
	public int hashCode() {
		// Only the variable name feeds the hash, so identifiers that differ only in group or type
		// share a hash; equals still tells them apart.
		return Objects.hash(varName);
	}

	/**
	 * @param obj Object to compare with
	 * @return Returns true if two special variable is equal Else Returns false
	 */
	@Override
	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof SpecialIdentifier)) {
				return false;
			}
			SpecialIdentifier sobj = (SpecialIdentifier) obj;
			// The name and group must match exactly and the type ignores case. When two fields are
			// not the same reference, a null name or type on this side throws, which the catch
			// below turns into false.
			return (this.varName == sobj.varName || this.varName.equals(sobj.varName))
					&& (this.groupName == sobj.groupName || (this.groupName != null && this.groupName.equals(sobj.groupName)))
					&& (this.varType == sobj.varType || this.varType.equalsIgnoreCase(sobj.varType));
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "::Exception in SpecialIdentifier equals::", ex);
			return false;
		}
	}
}
