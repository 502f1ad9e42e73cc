/*
 * Callbacks reporting a login procedure's start, its success with type and attempt number, or an
 * error.
 */
package com.dradalor.airbi.login;

public interface LoginListener {

    public void onProcedureStarted();

    public void onLoginSuccess(short procedureType, int attemptNum);

    public void onLoginError(int errorCode, String errorMsg);
}
