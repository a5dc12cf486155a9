// Stand-in for the platform's cache administration: drops entries of the caches of CacheFactory.
package com.adventnet.cache.memcache.admin;

import com.adventnet.cache.Cache;
import com.adventnet.cache.CacheFactory;

public class MemcacheAdmin {

	private static final MemcacheAdmin INSTANCE = new MemcacheAdmin();

	public static MemcacheAdmin getInstance() {
		return INSTANCE;
	}

	public void deleteFromCache(String key, String cacheName) {
		Cache cache = CacheFactory.getInstance().findCache(cacheName);
		if (cache != null) {
			cache.remove(key);
		}
	}

	public void purgeCache(String cacheName) {
		Cache cache = CacheFactory.getInstance().findCache(cacheName);
		if (cache != null) {
			cache.clear();
		}
	}
}
