/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. The client posts the message as JSON to the configured wsUrl (the
 * Sudy stand-in server in stubs/, or a gateway that speaks this form) and reads the send result.
 */
package com.sudytech.ucp.serv.client;

public interface UcpWebServ_PortType {

	SendResult sendMessage(int boxId, Message message, int[] channels, boolean saveToOutbox, String sendTime, String token);
}
