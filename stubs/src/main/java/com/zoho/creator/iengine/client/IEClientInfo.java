// Stand-in for the host's description of the integration engine's client: the service name from Configuration.
package com.zoho.creator.iengine.client;

import com.zoho.conf.Configuration;

public class IEClientInfo {

	public String getServiceName() {
		return Configuration.getString("com.zoho.creator.iengine.service.name");
	}
}
