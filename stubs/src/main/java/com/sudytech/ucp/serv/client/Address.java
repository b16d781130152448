/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. The client posts the message as JSON to the configured wsUrl (the
 * Sudy stand-in server in stubs/, or a gateway that speaks this form) and reads the send result.
 */
package com.sudytech.ucp.serv.client;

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
