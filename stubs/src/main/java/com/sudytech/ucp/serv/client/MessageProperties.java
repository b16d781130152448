/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
 */
package com.sudytech.ucp.serv.client;

public class MessageProperties {

	private final MessagePropertiesEntry[] entries;

	public MessageProperties(MessagePropertiesEntry[] entries) {
		this.entries = entries;
	}

	public MessagePropertiesEntry[] getEntries() {
		return entries;
	}
}
