package com.dradalor.airbi.descriptors;

/**
 * A whitelisted network from a scan, with its signal level (rssi, dBm).
 */
public class CandidateNetworkDescriptor {

	public int level;
	private SSIDDescriptor ssidDescriptor;

	public CandidateNetworkDescriptor(SSIDDescriptor ssidDescriptor, int level) {
		this.ssidDescriptor = ssidDescriptor;
		this.level = level;
	}

	public String getSsid() {
		return ssidDescriptor.getSsid();
	}

	public String getType() {
		return ssidDescriptor.getType();
	}

	public int getRssi() {
		return level;
	}
}
