/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. The client posts the message as JSON to the configured wsUrl (the
 * Sudy stand-in server in stubs/, or a gateway that speaks this form) and reads the send result.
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
