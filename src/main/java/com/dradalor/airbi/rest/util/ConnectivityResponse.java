/*
 * Pairs the connectivity verdict with the RESTResponse it was based on. The response is null when
 * the check failed with an exception before any reply was read.
 */
package com.dradalor.airbi.rest.util;

import com.dradalor.airbi.rest.RESTResponse;

public class ConnectivityResponse {
	
	private boolean isConnectivityAvailable = false;
	private RESTResponse restResponse = null;
	
	public ConnectivityResponse(boolean isConnectivityAvailable, RESTResponse restResponse) {
		this.isConnectivityAvailable = isConnectivityAvailable;
		this.restResponse = restResponse;
	}

	public boolean isConnectivityAvailable() {
		return isConnectivityAvailable;
	}

	public void setConnectivityAvailable(boolean isConnectivityAvailable) {
		this.isConnectivityAvailable = isConnectivityAvailable;
	}

	public RESTResponse getRestResponse() {
		return restResponse;
	}

	public void setRestResponse(RESTResponse restResponse) {
		this.restResponse = restResponse;
	}
}
