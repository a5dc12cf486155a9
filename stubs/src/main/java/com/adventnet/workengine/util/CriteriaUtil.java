// Stand-in for the platform's criteria helper: the context a criteria is built for.
package com.adventnet.workengine.util;

public class CriteriaUtil {

	/** DELUGE: a criteria written in a script; FILTER: a filter of a view or report. */
	public enum CriteriaContext {
		DELUGE, FILTER
	}
}
