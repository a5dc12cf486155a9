// Stand-in for the host's integration engine factory: hands out the client description and the connection register.
package com.zoho.creator.iengine.factory;

import com.zoho.creator.iengine.client.IEClientInfo;
import com.zoho.creator.iengine.client.IEClientServiceInfo;

public class IEClientFactory {

	private static final IEClientFactory INSTANCE = new IEClientFactory();

	private final IEClientInfo clientInfo = new IEClientInfo();
	private final IEClientServiceInfo clientServiceInfo = new IEClientServiceInfo();

	public static IEClientFactory getInstance() {
		return INSTANCE;
	}

	public IEClientInfo getClientInfo() {
		return clientInfo;
	}

	public IEClientServiceInfo getClientServiceInfo() {
		return clientServiceInfo;
	}
}
