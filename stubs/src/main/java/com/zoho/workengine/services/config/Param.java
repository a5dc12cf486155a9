// Stand-in for the platform's parameter of an integration function: name, accepted types and flags.
package com.zoho.workengine.services.config;

public class Param {

	private final String name;
	private final Object[] delugeTypes;
	private final boolean mandatory;
	private final boolean connection;

	/** delugeTypes is an array of the engine's DelugeType values. */
	public Param(String name, Object[] delugeTypes, boolean mandatory, boolean connection) {
		this.name = name;
		this.delugeTypes = delugeTypes.clone();
		this.mandatory = mandatory;
		this.connection = connection;
	}

	public String getName() {
		return name;
	}

	/** The accepted types, as the array of the engine's DelugeType values given to the constructor. */
	@SuppressWarnings("unchecked")
	public <T> T[] getDelugeType() {
		return (T[]) delugeTypes.clone();
	}

	/** The names of the accepted types. */
	public String[] getPossibleDelugeTypes() {
		String[] names = new String[delugeTypes.length];
		for (int i = 0; i < delugeTypes.length; i++) {
			names[i] = String.valueOf(delugeTypes[i]);
		}
		return names;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	/** True for the parameter that names the connection to call the service with. */
	public boolean isConnection() {
		return connection;
	}
}
