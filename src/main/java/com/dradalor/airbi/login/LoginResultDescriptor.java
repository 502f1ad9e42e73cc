package com.dradalor.airbi.login;

/**
 * Result of a hotspot login procedure: the SmartLoginService code (or an engine code such as 529) and its description.
 */
public class LoginResultDescriptor {
	private int code;
	private String message = null;

	public LoginResultDescriptor(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}
}
