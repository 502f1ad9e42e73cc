package com.dradalor.airbi.login;

/**
 * This class contains the parameters sent to the login service: the hotspot data taken from the
 * redirect (or the QR code) and the user's credentials. Mapped with Gson, field names are the JSON keys.
 */
public class DradalorLoginRequestDescriptor {
	private String nasid = null;
	private String nasip = null;
	private String clientip = null;
	private String mac = null;
	private String lt = null;
	private String username = null;
	private String password = null;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
