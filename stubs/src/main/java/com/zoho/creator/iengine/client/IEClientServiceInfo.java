// Stand-in for the host's connection register of the integration engine: no connection is registered here, so none is available.
package com.zoho.creator.iengine.client;

public class IEClientServiceInfo {

	public boolean isConnectionAvailable(String connectionLinkName) {
		return false;
	}

	public boolean isConnectionAvailable(Long connectionId) {
		return false;
	}
}
