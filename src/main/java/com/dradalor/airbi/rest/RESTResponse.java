/*
 * Holds one HTTP reply as built by RESTRequestExecutor: the text body, the header map and two
 * durations in milliseconds, all passed to the constructor, plus the status code, which is set
 * afterwards.
 */
package com.dradalor.airbi.rest;

import java.util.List;
import java.util.Map;

public class RESTResponse {

	private String body = null;
	private Map<String, List<String>> headerFields = null;
	private double totalExecTime = 0.0;
	private double connectionTime = 0.0;
	/**
	 * Stays 0 until setRespCode is called; completeRestCall sets it right after construction.
	 */
	private int respCode = 0;

	/**
	 * totalExecTime covers the whole call up to the end of reading, while connectionTime ends when
	 * the request was sent or connected.
	 */
	public RESTResponse(Map<String, List<String>> headerFields, String body, double totalExecTime, double connectionTime) {
		this.body = body;
		this.headerFields = headerFields;
		this.totalExecTime = totalExecTime;
		this.connectionTime = connectionTime;
	}

	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}
	public void setHeaderFields(Map<String, List<String>> headerFields) {
		this.headerFields = headerFields;
	}
	public double getTotalExecTime() {
		return totalExecTime;
	}
	public void setTotalExecTime(double totalExecTime) {
		this.totalExecTime = totalExecTime;
	}
	public double getConnectionTime() {
		return connectionTime;
	}
	public void setConnectionTime(double connectionTime) {
		this.connectionTime = connectionTime;
	}
	public int getRespCode() {
		return respCode;
	}
	public void setRespCode(int respCode) {
		this.respCode = respCode;
	}
}
