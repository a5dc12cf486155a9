// Stand-in for the platform's persistence switches: whether the shared workflow cache is on, from Configuration.
package com.adventnet.workengine.util;

import com.zoho.conf.Configuration;

public class PersistenceUtil {

	public static boolean isMemCacheEnabled() {
		return Configuration.getBoolean("com.zoho.workengine.memcache.enabled");
	}
}
