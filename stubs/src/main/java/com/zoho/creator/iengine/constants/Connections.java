// Stand-in for the host's connection constants: the system services that have a built-in connection.
package com.zoho.creator.iengine.constants;

public class Connections {

	public enum SystemService {
		ZOHOML
	}
}
