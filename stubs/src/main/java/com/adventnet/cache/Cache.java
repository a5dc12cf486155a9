// Stand-in for the platform's shared cache: a named store of values by key.
package com.adventnet.cache;

public interface Cache {

	Object get(String key);

	void put(String key, Object value);

	Object remove(String key);

	void clear();
}
