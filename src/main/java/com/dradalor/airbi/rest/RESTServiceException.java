/*
 * Checked exception for a failed REST call that keeps the failing request, readable through
 * getRequest.
 */
package com.dradalor.airbi.rest;

public class RESTServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	private RESTRequest request = null;
	
	public RESTServiceException(RESTRequest request, String exMsg) {
		super(exMsg);
		this.request = request;
	}
	
	public RESTRequest getRequest() {
		return this.request;
	}
}
