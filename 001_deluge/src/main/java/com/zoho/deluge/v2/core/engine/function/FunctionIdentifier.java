/*
 * Key for a function: package name, lowercased function name and argument count. An argument count
 * of -1 acts as a wildcard in equals, matching any count. getFullName joins package and name with
 * a dot, or gives the bare name when there is no package.
 */
package com.zoho.deluge.v2.core.engine.function;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FunctionIdentifier {
	private static final Logger LOGGER = Logger.getLogger(FunctionIdentifier.class.getName());
	String packageName;
	String functionName;
	int numberOfArgs;
	@Override
	public String toString() {
		return this.packageName+":"+this.functionName+"::"+this.numberOfArgs;
	}
	public FunctionIdentifier(String packageName,String functionName,int numberOfArgs) {
		this.packageName = packageName;
		this.functionName = functionName.toLowerCase();
		this.numberOfArgs = numberOfArgs;
	}
	public String getName() {
		return functionName;
	}
	public String getPackageName() {
		return packageName;
	}
	public String getFullName() {
	   return packageName==null?functionName:(packageName+"."+functionName);
	}
	/**
	 * Hashes only the function name so that identifiers that may be equal (same name, any count
	 * under the -1 wildcard) always share a hash bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(functionName);
	}
	@Override
	public boolean equals(Object obj) {
		try {
			if(!(obj instanceof FunctionIdentifier)) {
				return false;
			}
			FunctionIdentifier tobj = (FunctionIdentifier)obj;
			// Package names are compared as given, without lowercasing. A null package on this
			// side against a non-null one throws inside equals, and the catch turns that into
			// false. Thus ("list","add",-1) equals ("list","add",3).
			return (functionName==tobj.functionName||functionName.equals(tobj.functionName))&&(packageName==tobj.packageName||packageName.equals(tobj.packageName)) && (numberOfArgs == tobj.numberOfArgs || numberOfArgs ==-1 || tobj.numberOfArgs==-1);
		}catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "::Exception in functionIdentifier equals::",ex);
			return false;
		}
	}
}
