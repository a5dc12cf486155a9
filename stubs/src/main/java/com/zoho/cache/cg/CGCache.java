// Stand-in for the platform's in-process cache segments: values kept in memory per segment name.
package com.zoho.cache.cg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CGCache {

	private static final Map<String, CGCache> SEGMENTS = new ConcurrentHashMap<>();

	private final String segment;
	private final Map<Object, Object> values = new ConcurrentHashMap<>();

	private CGCache(String segment) {
		this.segment = segment;
	}

	public static CGCache getInstance(String segment) {
		return SEGMENTS.computeIfAbsent(segment, CGCache::new);
	}

	public String getSegment() {
		return segment;
	}

	public Object get(Object key) {
		return key == null ? null : values.get(key);
	}

	/** A null value removes the key. */
	public void put(Object key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/** Drops every value of the segment. */
	public void invalidate() {
		values.clear();
	}
}
