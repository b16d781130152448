/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. The client posts the message as JSON to the configured wsUrl (the
 * Sudy stand-in server in stubs/, or a gateway that speaks this form) and reads the send result.
 */
package com.sudytech.ucp.serv.client;

public class SendResult {

	private final boolean succeeded;
	private final String messageId;
	private final String errorInfo;

	public SendResult(boolean succeeded, String messageId, String errorInfo) {
		this.succeeded = succeeded;
		this.messageId = messageId;
		this.errorInfo = errorInfo;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
