/*
 * Lazily created singleton holding the live timing HTTP and socket endpoints plus the login
 * credentials. The key frame and decryption key addresses are built from the HTTP host when the
 * instance is made.
 */
package ru.f1n.lt;

public class NetworkSettings {
	private static NetworkSettings instance = null;

	String httpHost = "http://live-timing.formula1.com";
	String httpLoginUrl = "https://formula1.com/reg/login?";

	String httpKeyFrameUrl = httpHost + "/keyframe";
	String httpDecryptionKeyUrl = httpHost + "/reg/getkey/";
	String socketHost = "live-timing.formula1.com";
	int socketPort = 4321;

	String user, passwd;

	private NetworkSettings(){
	}

	public static NetworkSettings getInstance() {
		if (instance == null) {
			instance = new NetworkSettings();
		}
		return instance;
	}

	/**
	 * Flips one bit of each character, bit i mod 8, so index 0 flips bit 0 and index 9 flips bit
	 * 1. Applying it twice restores the input, which is how getPassword returns what
	 * setUserPassword stored.
	 */
	public static String encodePasswd(String passwd) { 
		int sz = passwd.length();
		String ret = "";
		for(int i = 0; i < sz; ++i) {
			char c = passwd.charAt(i);
			c ^= (1 << i % 8);
			ret += c;
		}
		return ret;
	}

	public String getUser() { return user; }
	public void setUserPassword(String u, String p) { user = u; passwd = encodePasswd(p); } 
	public String getPassword() { return encodePasswd(passwd); }

	public String getHttpHost() { return httpHost; }
	public String getHttpLoginUrl() { return httpLoginUrl;  }
	public String getHttpKeyFrameUrl() { return httpKeyFrameUrl; }
	public String getHttpDecryptionKeyUrl() { return httpDecryptionKeyUrl; }

	public String getSocketHost() { return socketHost; }	
	public int getSocketPort() { return socketPort; }
}
