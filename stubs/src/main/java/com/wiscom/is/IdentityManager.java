/*
 * Stand-in for the Jinzhi (Wiscom) identity-server client SDK (see IdentityFactory): the login and
 * logout pages of the identity server, and the user that an SSO token (cookie iPlanetDirectoryPro)
 * belongs to, asked of the server at {identity.server.url}/currentUser.
 */
package com.wiscom.is;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class IdentityManager {

	private final String server;

	IdentityManager(String server) {
		this.server = server;
	}

	public String getLoginURL() {
		return server + "/login";
	}

	public String getLogoutURL() {
		return server + "/logout";
	}

	/**
	 * The user id the token was issued to, or null when the server does not know the token (or
	 * cannot be reached).
	 */
	public String getCurrentUser(String token) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(server + "/currentUser?token="
				+ URLEncoder.encode(token, "UTF-8")).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != 200) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
			}
			String user = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
			return user.isEmpty() ? null : user;
		} catch (Exception e) {
			return null;
		}
	}
}
