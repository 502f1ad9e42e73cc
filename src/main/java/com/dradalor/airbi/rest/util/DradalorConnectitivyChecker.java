/*
 * Runs the inherited connectivity check against this subclass's own URL and expected body, passed
 * explicitly so that the parent's defaults are not used.
 */
package com.dradalor.airbi.rest.util;

public class DradalorConnectitivyChecker extends ConnectivityChecker {

	public static String DRADALOR_CONN_CHECK_TEST_PAGE_BODY = "ExampleConnectivityTest-OK";
	public static String DRADALOR_CONN_CHECK_URL = "http://connectivity.example";
	
	public static ConnectivityResponse isConnectivityAvailable() {
		return ConnectivityChecker.isConnectivityAvailable(DRADALOR_CONN_CHECK_URL, DRADALOR_CONN_CHECK_TEST_PAGE_BODY);
	}
	
}
