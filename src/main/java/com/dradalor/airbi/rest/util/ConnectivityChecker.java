/*
 * Decides whether the network works by fetching a test page with a GET and comparing its trimmed
 * body to an expected text, with null arguments falling back to the public defaults. Every outcome
 * is a ConnectivityResponse. Only an HTTP 200 with a matching body counts as available, and when
 * an exception occurs the enclosed response is null.
 */
package com.dradalor.airbi.rest.util;

import com.dradalor.airbi.rest.RESTRequest;
import com.dradalor.airbi.rest.RESTRequestExecutor;
import com.dradalor.airbi.rest.RESTResponse;
import com.dradalor.airbi.util.Logger;

import java.net.HttpURLConnection;

public class ConnectivityChecker {

	public static String CONN_CHECK_TEST_PAGE_BODY = "ExampleConnectivityTest-OK";

	public static String CONN_CHECK_URL = "http://203.0.113.10:7892/test/test.html";
	
	
	public static ConnectivityResponse isConnectivityAvailable(String urlToConnect, String expectedPageBody) {

		try {
			
			if(urlToConnect == null) {
				urlToConnect = CONN_CHECK_URL;
			}
			
			if(expectedPageBody == null) {
				expectedPageBody = CONN_CHECK_TEST_PAGE_BODY;
			}
			
			RESTRequest restRequest = new RESTRequest(urlToConnect);
			restRequest.setConnectionTimeout(30000);
			restRequest.setReadTimeout(30000);
			restRequest.isMethodGET(true);
			restRequest.setFollowRedirectEnabled(false);

			RESTResponse restResponse = RESTRequestExecutor.completeExecute(restRequest);
			int currentRespCode = restResponse.getRespCode();
			
			// May be HTTP_MOVED_PERM || HTTP_MOVED_TEMP || HTTP_SEE_OTHER
			if(currentRespCode >= HttpURLConnection.HTTP_MULT_CHOICE && currentRespCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					return new ConnectivityResponse(false, restResponse);
			} else if(currentRespCode == HttpURLConnection.HTTP_OK) {
				// trim drops surrounding whitespace, so a body with a trailing newline or spaces
				// still matches.
				if(restResponse.getBody().trim().equals(expectedPageBody)) {
					return new ConnectivityResponse(true, restResponse);
				} else {
					return new ConnectivityResponse(false, restResponse);
				}
			} else {
				return new ConnectivityResponse(false, restResponse);
			}
		
		} catch (Exception e) {
			// Failures of the call, including error statuses for which reading the reply throws,
			// are only logged and then fall through to the unavailable result below.
			Logger.e("ConnectivityResponse", "ConnectivityResponse ---> Exception: " + e.getLocalizedMessage(),Logger.GENERAL_LOG);
		}
		return new ConnectivityResponse(false, null);
	}
	
	
}
