package com.dradalor.airbi;

import com.dradalor.airbi.descriptors.UserAccount;

/**
 * Outcome of the account creation that ABEngine runs for a unique code.
 */
public interface AccountManagementListener {

	public void onAccountCreated(UserAccount userAccount);

	public void onAccountRetrieved(UserAccount userAccount);

	public void onAccountUpdated(UserAccount userAccount);

	public void onAccountError(int errorCode, String message);
}
