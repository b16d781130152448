/*
 * Declares a Feign client for message sending on drarara-thirdpart. Two GETs with no parameters
 * trigger sending and fetch the send types, and two POSTs carry one MessageReceptionVO or a list
 * of them as the JSON body.
 */
package com.drarara.thirdpart.feign;

import com.drarara.thirdpart.vo.MessageReceptionVO;

import java.util.List;

import org.springblade.core.tool.api.R;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(value = "drarara-thirdpart")
public interface ISendMessageClient {
	String API_PREFIX = "/client";
	String SEND_MESSAGE = API_PREFIX +"/send-message";
	String SEND_MESSAGE_ONE = API_PREFIX + "/send-message-One";
	String SEND_MESSAGE_LIST= API_PREFIX +"/send-message-list";
	String SEND_TYPE_LIST= API_PREFIX +"/send-type-list";

	@GetMapping(SEND_MESSAGE)
	R sendMessage();

	@GetMapping(SEND_TYPE_LIST)
	R getSendTypeList();

	@PostMapping(SEND_MESSAGE_ONE)
	R sendMessageOne(@RequestBody MessageReceptionVO messageReception);

	/**
	 * The whole list goes in one request body, so each call makes a single remote request whatever
	 * the list size.
	 */
	@PostMapping(SEND_MESSAGE_LIST)
	R sendMessageList(@RequestBody List<MessageReceptionVO> messageReceptionList);

}
