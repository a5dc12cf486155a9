/*
 * Key naming a function by package, name and argument count. getFullName joins package and name
 * with a dot, or gives the bare name when the package is null; toString renders
 * package:name::count. equals compares all three parts, treating a count of -1 as a wildcard,
 * while hashCode uses the name alone, so wildcard and exact identifiers still share a hash.
 */
package com.zoho.deluge.v1.core.engine.function;

import java.io.Serializable;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FunctionIdentifier implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(FunctionIdentifier.class.getName());
	String packageName;
	String functionName;
	int numberOfArgs;

	@Override
	public String toString() {
		return packageName + ":" + functionName + "::" + numberOfArgs;
	}

	public FunctionIdentifier(String packageName, String functionName, int numberOfArgs) {
		this.packageName = packageName;
		this.functionName = functionName;
		this.numberOfArgs = numberOfArgs;
	}

	public String getName() {
		return functionName;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String getFullName() {
		return (packageName == null) ? functionName : (packageName + "." + functionName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(functionName);
	}

	// An argument count of -1 matches any count
	@Override
	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof FunctionIdentifier)) {
				return false;
			}

			FunctionIdentifier tobj = (FunctionIdentifier) obj;
			// A null package equals only another null package. A null functionName compared
			// against a non-null one throws inside the try, and the result is logged and returned
			// as false.
			return (this.functionName == tobj.functionName || this.functionName.equals(tobj.functionName))
					&& (this.packageName == tobj.packageName
							|| (this.packageName != null && this.packageName.equals(tobj.packageName)))
					&& (this.numberOfArgs == tobj.numberOfArgs || this.numberOfArgs == -1 || tobj.numberOfArgs == -1);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "::Exception in functionIdentifier equals::", ex);

			return false;
		}

	}
}
