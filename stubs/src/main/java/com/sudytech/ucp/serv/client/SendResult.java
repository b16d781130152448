/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
 */
package com.sudytech.ucp.serv.client;

/** The answer of sendMessage: whether UCP took the message, its id, and the reason when it did not. */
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
