/*
 * Immutable bundle of listener settings for two endpoints, RTMP and WebSocket. Each endpoint has a
 * host, an SSL port, a non-SSL port, and one enabled flag per port. RTMP also carries an
 * authentication string. Everything is set once in the constructor and afterwards only read,
 * through the getters and toString.
 */
package com.nordara.storm.configs;

public class HostSettings {
	private final String rtmpHost;
	
	private final String rtmpAuthentication;
	
	private final int rtmpSSLPort;
	
	private final int rtmpNonSSLPort;
	
	private final boolean isRTMPSSLEnabled;
	
	private final boolean isRTMPNonSSLEnabled;
	
	private final String wsHost;
	
	private final int wsSSLPort;
	
	private final int wsNonSSLPort;
	
	private final boolean isWSSSLEnabled;
	
	private final boolean isWSNonSSLEnabled;

	/**
	 * Argument order matters here. Each protocol takes two ints and then two booleans, and the
	 * compiler cannot catch a swap between arguments of the same type.
	 */
	public HostSettings(String rtmpHost, String rtmpAuthentication, int rtmpSSLPort, int rtmpNonSSLPort,
			boolean isRTMPSSLEnabled, boolean isRTMPNonSSLEnabled,
			String wsHost, int wsSSLPort, int wsNonSSLPort, 
			boolean isWSSSLEnabled, boolean isWSNonSSLEnabled) {
		
		this.rtmpHost = rtmpHost;
		this.rtmpAuthentication = rtmpAuthentication;
		this.rtmpSSLPort = rtmpSSLPort;
		this.rtmpNonSSLPort = rtmpNonSSLPort;
		this.isRTMPSSLEnabled = isRTMPSSLEnabled;
		this.isRTMPNonSSLEnabled = isRTMPNonSSLEnabled;
		
		this.wsHost = wsHost;
		this.wsSSLPort = wsSSLPort;
		this.wsNonSSLPort = wsNonSSLPort;
		this.isWSSSLEnabled = isWSSSLEnabled;
		this.isWSNonSSLEnabled = isWSNonSSLEnabled;
	}

	public String getRTMPHost() {
		return rtmpHost;
	}

	public int getRTMPSSLPort() {
		return rtmpSSLPort;
	}

	public int getRTMPNonSLLPort() {
		return rtmpNonSSLPort;
	}

	public boolean getIfRTMPSSLEnabled() {
		return isRTMPSSLEnabled;
	}

	public boolean getIfRTMPNonSSLEnabled() {
		return isRTMPNonSSLEnabled;
	}
	
	public String getWebSocketHost() {
		return wsHost;
	}

	public int getWebSocketSSLPort() {
		return wsSSLPort;
	}

	public int getWebSocketNonSLLPort() {
		return wsNonSSLPort;
	}

	public boolean getIfWSSSLEnabled() {
		return isWSSSLEnabled;
	}

	public boolean getIfWSNonSSLEnabled() {
		return isWSNonSSLEnabled;
	}

	public String getRtmpAuthentication() {
		return rtmpAuthentication;
	}
	
	/**
	 * Builds a single "key: value, " listing of all eleven fields in declaration order, and the
	 * result keeps a trailing ", ". For example, rtmpHost "*" and rtmpSSLPort 443 give text
	 * starting "rtmpHost: *, rtmpAuthentication: ..." with "rtmpSSLPort: 443, " third.
	 */
	@Override
	public String toString() {
		String output = "";
		
		output += "rtmpHost: " + this.rtmpHost + ", ";;
		output += "rtmpAuthentication: " + this.rtmpAuthentication + ", ";
		output += "rtmpSSLPort: " + this.rtmpSSLPort + ", ";
		output += "rtmpNonSSLPort: " + this.rtmpNonSSLPort + ", ";
		output += "isRTMPSSLEnabled: " + this.isRTMPSSLEnabled + ", ";
		output += "isRTMPNonSSLEnabled: " + this.isRTMPNonSSLEnabled + ", ";
		output += "wsHost: " + this.wsHost + ", ";;
		output += "wsSSLPort: " + this.wsSSLPort + ", ";
		output += "wsNonSSLPort: " + this.wsNonSSLPort + ", ";
		output += "isWSSSLEnabled: " + this.isWSSSLEnabled + ", ";
		output += "isWSNonSSLEnabled: " + this.isWSNonSSLEnabled + ", ";
		
		return output;
	}
}
