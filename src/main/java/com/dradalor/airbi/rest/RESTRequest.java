package com.dradalor.airbi.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single HTTP request of the engine, run by {@link RESTRequestExecutor}.
 * GET unless another method is chosen; redirects are not followed (the captive portal
 * answers with a 302 whose Location header carries the login parameters).
 */
public class RESTRequest {

	private String url = null;
	private String method = "GET";
	private String body = null;
	private ArrayList<String[]> parameters = new ArrayList<String[]>();
	private Map<String, String> httpHeaders = new LinkedHashMap<String, String>();
	private int connectionTimeout = 30000;
	private int readTimeout = 30000;
	private boolean followRedirectEnabled = false;

	public RESTRequest(String url) {
		this.url = url;
	}

	public void isMethodGET(boolean isGET) {
		if (isGET) {
			method = "GET";
		}
	}

	public void isMethodPOST(boolean isPOST) {
		if (isPOST) {
			method = "POST";
		}
	}

	public void isMethodPUT(boolean isPUT) {
		if (isPUT) {
			method = "PUT";
		}
	}

	/**
	 * Adds a parameter to the body; an empty key sends the value as it is (e.g. a JSON document).
	 */
	public void addParameter(String key, String value) {
		parameters.add(new String[] {key, value});
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void addHTTPHeader(String name, String value) {
		httpHeaders.put(name, value);
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setFollowRedirectEnabled(boolean followRedirectEnabled) {
		this.followRedirectEnabled = followRedirectEnabled;
	}

	/**
	 * @return the body set with setBody, else the parameters joined as key=value pairs with "&"
	 */
	public String getPOSTBody() {
		if (body != null) {
			return body;
		}
		StringBuilder postBody = new StringBuilder();
		for (String[] parameter : parameters) {
			if (postBody.length() > 0) {
				postBody.append("&");
			}
			if (parameter[0] != null && parameter[0].length() > 0) {
				postBody.append(parameter[0]).append("=");
			}
			postBody.append(parameter[1]);
		}
		return postBody.toString();
	}

	/**
	 * @return a connection to the URL with the method, headers and redirect policy set (the executor sets the timeouts), not yet connected
	 */
	public HttpURLConnection getURLConnection() throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod(method);
		con.setInstanceFollowRedirects(followRedirectEnabled);
		for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
			con.setRequestProperty(header.getKey(), header.getValue());
		}
		return con;
	}
}
