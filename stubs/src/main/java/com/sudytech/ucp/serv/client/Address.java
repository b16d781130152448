/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
 */
package com.sudytech.ucp.serv.client;

/** A receiver: the address (for users "name(loginName)" or the login name) and its type, e.g. "uc_ux". */
public class Address {

	private final String address;
	private final String type;

	public Address(String address, String type) {
		this.address = address;
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public String getType() {
		return type;
	}
}
