/*
 * Outcome callbacks of DradalorLoginRunnable: a start notice, then one success or one error.
 */
package com.dradalor.airbi.login;

public interface LoginListener {

	public void onProcedureStarted();

	public void onLoginSuccess(short http_status, int last_status);

	public void onLoginError(int errorCode, String errorMessage);
}
