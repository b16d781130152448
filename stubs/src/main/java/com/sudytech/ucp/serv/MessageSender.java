/*
 * Stand-in for the Sudy UCP web-service client SDK (a vendor jar no registry serves): only the
 * members this service calls. The client posts the message as JSON to the configured wsUrl (the
 * Sudy stand-in server in stubs/, or a gateway that speaks this form) and reads the send result.
 */
package com.sudytech.ucp.serv;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sudytech.ucp.serv.client.Address;
import com.sudytech.ucp.serv.client.MessagePropertiesEntry;
import com.sudytech.ucp.serv.client.SendResult;
import com.sudytech.ucp.serv.client.UcpWebServ_PortType;

public class MessageSender {

	private final String wsUrl;

	public MessageSender(String wsUrl) {
		this.wsUrl = wsUrl;
	}

	public UcpWebServ_PortType loadUcpClient() {
		return (boxId, message, channels, saveToOutbox, sendTime, token) -> {
			JSONArray to = new JSONArray();
			for (Address address : message.getTo()) {
				to.add(new JSONObject().set("address", address.getAddress()).set("type", address.getType()));
			}
			JSONObject properties = new JSONObject();
			if (message.getProperties() != null) {
				for (MessagePropertiesEntry entry : message.getProperties().getEntries()) {
					properties.set(entry.getKey(), entry.getValue());
				}
			}
			JSONObject request = new JSONObject().set("boxId", boxId).set("to", to).set("subject", message.getSubject())
				.set("content", message.getContent()).set("msgType", message.getMsgType()).set("properties", properties)
				.set("channels", channels).set("saveToOutbox", saveToOutbox).set("sendTime", sendTime).set("token", token);
			JSONObject answer = JSONUtil.parseObj(HttpUtil.post(wsUrl + "/sendMessage", request.toString()));
			return new SendResult(answer.getBool("succeeded", false), answer.getStr("messageId"), answer.getStr("errorInfo"));
		};
	}
}
