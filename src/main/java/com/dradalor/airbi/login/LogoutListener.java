/*
 * DradalorLogoutRunnable calls onProcedureStarted, then exactly one of the two outcome methods.
 */
package com.dradalor.airbi.login;

public interface LogoutListener {

	public void onProcedureStarted();

	public void onLogoutSuccess();

	public void onLogoutError();
}
