// Stand-in for the platform's cache factory: named caches kept in this process's memory.
package com.adventnet.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

	private static final CacheFactory INSTANCE = new CacheFactory();

	private final Map<String, Cache> caches = new ConcurrentHashMap<>();

	public static CacheFactory getInstance() {
		return INSTANCE;
	}

	/** The cache of that name, made empty on first use. */
	public Cache getCache(String name) {
		return caches.computeIfAbsent(name, key -> new MemoryCache());
	}

	/** The cache of that name when it was ever used, else null. */
	public Cache findCache(String name) {
		return caches.get(name);
	}

	private static final class MemoryCache implements Cache {

		private final Map<String, Object> values = new ConcurrentHashMap<>();

		@Override
		public Object get(String key) {
			return values.get(key);
		}

		@Override
		public void put(String key, Object value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		@Override
		public Object remove(String key) {
			return values.remove(key);
		}

		@Override
		public void clear() {
			values.clear();
		}
	}
}
