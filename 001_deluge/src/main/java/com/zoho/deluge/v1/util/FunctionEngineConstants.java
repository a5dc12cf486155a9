/*
 * Shared function-engine constants: integer engine-type codes 1 to 5 and lowercase string labels
 * for kinds of function. Nothing here pairs a code with a label, and there are six labels for five
 * codes.
 */
package com.zoho.deluge.v1.util;

public class FunctionEngineConstants {
	
	 public static final int USERDEFINED_ENGINETYPE			= 1;
	 public static final int INTEGRATION_ENGINETYPE		 	= 2;
	 public static final int BUILTIN_ENGINETYPE 			= 3;
	 public static final int URLFUNCTION_ENGINETYPE 		= 4;
	 public static final int LIBRARY_ENGINETYPE				= 5;

	 public static final String USERDEFINED 		= "user-defined";
	 public static final String INTEGRATION 		= "integration";
	 public static final String BUILTIN 			= "built-in";
	 public static final String WEBHOOK 			= "webhook";
	 public static final String LIBRARY 			= "library";
	 public static final String SERVICE_CUSTOM		= "service-custom";

}
