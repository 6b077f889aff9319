/*
 * Mutable holder for one test target's host, path, credentials and label. Its fields are public
 * and written directly, and the constructor sets only five of them.
 */
package com.brilevex.speed;

public class SpeedTestTarget {
	public String path;
	public String host;
	public String user;
	public String password;
	public String label;
	public int retryCount;
	public String summary;
	public String displayName;
	public Integer maxAttempts;


	public SpeedTestTarget(String _host, String _path, String _user,
			String _password, String _label) {
		super();
		path = _path;
		host = _host;
		user = _user;
		password = _password;
		label = _label;
	}
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}
}
