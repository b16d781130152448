/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. The client posts the message as JSON to the configured wsUrl (the
 * Sudy stand-in server in stubs/, or a gateway that speaks this form) and reads the send result.
 */
package com.sudytech.ucp.ws.util;

import cn.hutool.crypto.SecureUtil;

public class TokenBuilder {

	private final String appId;
	private final String privateKey;

	public TokenBuilder(String appId, String privateKey) {
		this.appId = appId;
		this.privateKey = privateKey;
	}

	/**
	 * appId:timestamp:HMAC-SHA256(appId:timestamp) under the private key
	 */
	public StringBuilder buildToken() {
		String payload = appId + ":" + System.currentTimeMillis() / 1000;
		return new StringBuilder(payload).append(':').append(SecureUtil.hmacSha256(privateKey).digestHex(payload));
	}
}
