// Stand-in for the platform's integration service: id, name and settings (such as "connectionname") of the service a function belongs to.
package com.zoho.workengine.services.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Service {

	private final int id;
	private final String name;
	private final Map<String, String> values;

	public Service(int id, String name, Map<String, String> values) {
		this.id = id;
		this.name = name;
		this.values = values == null ? Collections.emptyMap() : new HashMap<>(values);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** A setting of the service, or null. */
	public String getValueFromMap(String key) {
		return values.get(key);
	}
}
