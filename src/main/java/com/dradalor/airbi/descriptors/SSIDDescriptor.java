package com.dradalor.airbi.descriptors;

/**
 * A network seen in a Wi-Fi scan: SSID, BSSID and the whitelist type it matched.
 */
public class SSIDDescriptor {

	private String ssid;
	private String bssid;
	private String type;

	public SSIDDescriptor(String ssid) {
		this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
