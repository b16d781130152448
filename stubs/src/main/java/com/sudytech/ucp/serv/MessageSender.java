/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. MessageSender calls the UCP web service (SOAP 1.1) at the configured
 * wsUrl, e.g. the Sudy stand-in in stubs/SmsGatewayServer.java, and reads the SendResult from its answer.
 */
package com.sudytech.ucp.serv;

import com.sudytech.ucp.serv.client.Address;
import com.sudytech.ucp.serv.client.Message;
import com.sudytech.ucp.serv.client.MessagePropertiesEntry;
import com.sudytech.ucp.serv.client.SendResult;
import com.sudytech.ucp.serv.client.UcpWebServ_PortType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the client of the UCP web service at wsUrl (the service's endpoint address). The client
 * sends document/literal SOAP 1.1 requests:
 * <pre>
 * &lt;ucp:sendMessage xmlns:ucp="http://client.serv.ucp.sudytech.com"&gt;
 *   &lt;ucp:boxId/&gt; &lt;ucp:message&gt;(to/item: address, type; subject; content; msgType;
 *   properties/item: key, value)&lt;/ucp:message&gt; &lt;ucp:channels&gt;(item)&lt;/ucp:channels&gt;
 *   &lt;ucp:saveToOutbox/&gt; &lt;ucp:sendTime/&gt; &lt;ucp:token/&gt;
 * &lt;/ucp:sendMessage&gt;
 * </pre>
 * and reads sendMessageResponse/sendMessageReturn (succeeded, messageId, errorInfo).
 */
public class MessageSender {

	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String UCP_NS = "http://client.serv.ucp.sudytech.com";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private final String wsUrl;

	public MessageSender(String wsUrl) {
		this.wsUrl = wsUrl;
	}

	public UcpWebServ_PortType loadUcpClient() {
		return this::sendMessage;
	}

	private SendResult sendMessage(int boxId, Message message, int[] channels, boolean saveToOutbox, String sendTime, String token)
		throws RemoteException {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_NS).append("\" xmlns:xsi=\"").append(XSI_NS)
			.append("\" xmlns:ucp=\"").append(UCP_NS).append("\"><soapenv:Body><ucp:sendMessage>");
		element(x, "boxId", String.valueOf(boxId));
		x.append("<ucp:message>");
		x.append("<ucp:to>");
		if (message.getTo() != null) {
			for (Address address : message.getTo()) {
				x.append("<ucp:item>");
				element(x, "address", address.getAddress());
				element(x, "type", address.getType());
				x.append("</ucp:item>");
			}
		}
		x.append("</ucp:to>");
		element(x, "subject", message.getSubject());
		element(x, "content", message.getContent());
		element(x, "msgType", String.valueOf(message.getMsgType()));
		x.append("<ucp:properties>");
		if (message.getProperties() != null && message.getProperties().getEntries() != null) {
			for (MessagePropertiesEntry entry : message.getProperties().getEntries()) {
				x.append("<ucp:item>");
				element(x, "key", entry.getKey());
				element(x, "value", entry.getValue());
				x.append("</ucp:item>");
			}
		}
		x.append("</ucp:properties></ucp:message><ucp:channels>");
		if (channels != null) {
			for (int channel : channels) {
				element(x, "item", String.valueOf(channel));
			}
		}
		x.append("</ucp:channels>");
		element(x, "saveToOutbox", String.valueOf(saveToOutbox));
		element(x, "sendTime", sendTime);
		element(x, "token", token);
		x.append("</ucp:sendMessage></soapenv:Body></soapenv:Envelope>");
		return read(post(x.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** an element of the ucp namespace; null becomes xsi:nil */
	private static void element(StringBuilder x, String name, String value) {
		if (value == null) {
			x.append("<ucp:").append(name).append(" xsi:nil=\"true\"/>");
			return;
		}
		x.append("<ucp:").append(name).append('>');
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': x.append("&lt;"); break;
				case '>': x.append("&gt;"); break;
				case '&': x.append("&amp;"); break;
				case '\r': x.append("&#13;"); break;
				default: x.append(c);
			}
		}
		x.append("</ucp:").append(name).append('>');
	}

	private byte[] post(byte[] envelope) throws RemoteException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(wsUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"\"");
			connection.setRequestProperty("Accept", "text/xml");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(envelope);
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					byte[] buffer = new byte[4096];
					for (int n; (n = stream.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
				}
			}
			String type = String.valueOf(connection.getContentType()).toLowerCase();
			// a SOAP 1.1 answer comes as 200, a fault as 500, both as XML; anything else is a transport error
			if (!(status == 200 || status == 500) || !type.contains("xml")) {
				throw new RemoteException("HTTP " + status + " from " + wsUrl + ": "
					+ new String(body.toByteArray(), StandardCharsets.UTF_8));
			}
			return body.toByteArray();
		} catch (IOException e) {
			throw e instanceof RemoteException ? (RemoteException) e : new RemoteException("cannot reach " + wsUrl, e);
		}
	}

	private static SendResult read(byte[] answer) throws RemoteException {
		Element envelope;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
		} catch (Exception e) {
			throw new RemoteException("not a SOAP answer: " + new String(answer, StandardCharsets.UTF_8), e);
		}
		Element body = child(envelope, "Body");
		if (!SOAP_NS.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()) || body == null) {
			throw new RemoteException("not a SOAP 1.1 envelope: " + new String(answer, StandardCharsets.UTF_8));
		}
		Element fault = child(body, "Fault");
		if (fault != null) {
			throw new RemoteException(text(child(fault, "faultcode")) + ": " + text(child(fault, "faultstring")));
		}
		Element response = child(body, "sendMessageResponse");
		Element result = response == null ? null : child(response, "sendMessageReturn");
		if (result == null) {
			throw new RemoteException("no sendMessageReturn in the answer: " + new String(answer, StandardCharsets.UTF_8));
		}
		return new SendResult(Boolean.parseBoolean(text(child(result, "succeeded"))), text(child(result, "messageId")),
			text(child(result, "errorInfo")));
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/** the text of an element; null for a missing or xsi:nil element */
	private static String text(Element element) {
		if (element == null || "true".equals(element.getAttributeNS(XSI_NS, "nil"))) {
			return null;
		}
		return element.getTextContent().trim();
	}
}
