package com.dradalor.airbi.descriptors;

/**
 * Hotspot account: credentials for the portal login and the unique code it was created for.
 */
public class UserAccount {

	private String username;
	private String password;
	private String unique_code;

	public UserAccount(String username, String password, String unique_code) {
		this.username = username;
		this.password = password;
		this.unique_code = unique_code;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getUnique_code() {
		return unique_code;
	}
}
