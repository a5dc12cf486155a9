// Stand-in for the platform's data space service: the names of the data spaces reserved in this process.
package com.adventnet.collaboration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Collaboration {

	private final Set<String> dataSpaces = ConcurrentHashMap.newKeySet();

	public boolean dataSpaceExists(String owner) {
		return owner != null && dataSpaces.contains(owner);
	}

	public void reserveDataSpace(String owner) {
		if (owner == null) {
			throw new IllegalArgumentException("No owner for the data space");
		}
		dataSpaces.add(owner);
	}
}
