// Stand-in for the platform's monitoring helper: a fresh detail map for an event, filled with where it was raised.
package com.adventnet.workengine.util;

import java.util.HashMap;
import java.util.Map;

public class PredictUtil {

	public static Map<Object, Object> getCommentMap() {
		Map<Object, Object> comments = new HashMap<>();
		comments.put("THREAD", Thread.currentThread().getName());
		comments.put("TIME", System.currentTimeMillis());
		return comments;
	}
}
