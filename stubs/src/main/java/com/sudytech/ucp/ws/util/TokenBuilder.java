/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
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
	 * appId:timestamp:HMAC-SHA256(appId:timestamp) under the private key (timestamp in seconds, hex digest)
	 */
	public StringBuilder buildToken() {
		String payload = appId + ":" + System.currentTimeMillis() / 1000;
		return new StringBuilder(payload).append(':').append(SecureUtil.hmacSha256(privateKey).digestHex(payload));
	}
}
