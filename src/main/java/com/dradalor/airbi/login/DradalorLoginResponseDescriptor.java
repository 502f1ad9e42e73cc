package com.dradalor.airbi.login;

/**
 * This class contains response parameters returned by the login procedure on
 * the operator's WAN network.
 *
 */
public class DradalorLoginResponseDescriptor {
	/**
	 * Field names match the login response's JSON keys, because Gson maps by field name; renaming
	 * them silently leaves the values null.
	 */
	private String Code = null;
	private String RedirectURL = null;
	private String LogoutURL = null;

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		Code = code;
	}

	public String getRedirectURL() {
		return RedirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		RedirectURL = redirectURL;
	}

	public String getLogoutURL() {
		return LogoutURL;
	}

	public void setLogoutURL(String logoutURL) {
		LogoutURL = logoutURL;
	}

}
