package com.zoho.deluge.collectionobject;

/**
 * Nesting depth of the lists and maps being written out. The writer raises a child's depth to
 * one below its parent before writing it and clears it once it is written.
 */
public class TSUtil {

	private TSUtil() {
	}

	public static void addCurrentDepth(Object parent, Object child) {
		int parentDepth = getCurrentDepth(parent);
		if (child instanceof TSArrayList) {
			((TSArrayList) child).currentDepth = parentDepth + 1;
		} else if (child instanceof TSHashMap) {
			((TSHashMap) child).currentDepth = parentDepth + 1;
		}
	}

	public static void resetCurrentDepth(Object child) {
		if (child instanceof TSArrayList) {
			((TSArrayList) child).currentDepth = 0;
		} else if (child instanceof TSHashMap) {
			((TSHashMap) child).currentDepth = 0;
		}
	}

	private static int getCurrentDepth(Object collection) {
		if (collection instanceof TSArrayList) {
			return ((TSArrayList) collection).currentDepth;
		} else if (collection instanceof TSHashMap) {
			return ((TSHashMap) collection).currentDepth;
		}
		return 0;
	}
}
