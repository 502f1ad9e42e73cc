/*
 * Callbacks reporting when a logout procedure starts, succeeds or fails.
 */
package com.dradalor.airbi.login;

public interface LogoutListener {

    public void onProcedureStarted();

    public void onLogoutSuccess();

    public void onLogoutError();
}
