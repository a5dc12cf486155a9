/*
 * Holds the key under which mandatory params are nested in the stored details JSON, plus the
 * status messages for details read, added, updated, deleted and missing.
 */
package com.zoho.deluge.connections;

public class ConnectionDetailsConstants {
	public static final String MANDATORY_PARAMS = "mandatory_param";
	// messages
	public static final String CONNECTION_DETAILS_READ_MESSAGE = "connection details read successfully";
	public static final String CONNECTION_DETAILS_NOT_EXISTS = "connection details does not exists";
	public static final String CONNECTION_DETAILS_ADDED_MESSAGE = "connection details added successfully";
	public static final String CONNECTION_DETAILS_DELETED_MESSAGE = "connection details deleted successfully";
	public static final String CONNECTION_DETAILS_UPDATED_MESSAGE = "connection details updated successfully";

}
