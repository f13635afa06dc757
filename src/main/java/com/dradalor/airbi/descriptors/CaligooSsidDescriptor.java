package com.dradalor.airbi.descriptors;

import java.util.ArrayList;

/**
 * The SSID whitelist file (assets/ssid_list_dradalor.json) as read by Gson:
 * {"version": "1", "array": ["SSID-A", "SSID-B"]}.
 */
public class CaligooSsidDescriptor {

	private String version;
	private ArrayList<String> array;

	public String getVersion() {
		return version;
	}

	public ArrayList<String> getArray() {
		return array;
	}
}
