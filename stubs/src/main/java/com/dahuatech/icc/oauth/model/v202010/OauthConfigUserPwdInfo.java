/*
 * Stand-in for the Dahua ICC SDK's user/password OAuth settings, which the only served
 * java-sdk-oauth (1.0.9) lacks: where the ICC platform answers and the account it signs in with.
 * Used by the stand-in com.dahuatech.icc.oauth.utils.HttpUtils.
 */
package com.dahuatech.icc.oauth.model.v202010;

public class OauthConfigUserPwdInfo {

	private final String host;
	private final String clientId;
	private final String clientSecret;
	private final String username;
	private final String password;
	private final boolean isHttp;
	private final String port;

	public OauthConfigUserPwdInfo(String host, String clientId, String clientSecret, String username, String password, boolean isHttp, String port) {
		this.host = host;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.username = username;
		this.password = password;
		this.isHttp = isHttp;
		this.port = port;
	}

	/** scheme, host and port of the ICC platform (https unless isHttp) */
	public String baseUrl() {
		return (isHttp ? "http://" : "https://") + host + (port == null || port.isEmpty() ? "" : ":" + port);
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
