/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
 */
package com.sudytech.ucp.serv.client;

public class MessagePropertiesEntry {

	private final String key;
	private final String value;

	public MessagePropertiesEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
