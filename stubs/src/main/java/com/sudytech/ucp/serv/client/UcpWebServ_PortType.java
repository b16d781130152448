/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
 */
package com.sudytech.ucp.serv.client;

import java.rmi.RemoteException;

/** The UCP web service port. A SOAP fault, an HTTP error or an unreadable answer is a RemoteException. */
public interface UcpWebServ_PortType {

	/**
	 * @param boxId        the sender's outbox
	 * @param channels     the delivery channels (e.g. 4)
	 * @param saveToOutbox keep a copy in the outbox
	 * @param sendTime     a later send time (yyyy-MM-dd HH:mm:ss), or null to send now
	 * @param token        from TokenBuilder
	 */
	SendResult sendMessage(int boxId, Message message, int[] channels, boolean saveToOutbox, String sendTime, String token)
		throws RemoteException;
}
