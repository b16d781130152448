/*
 * Sends pending short text messages through a remote messaging platform and records each outcome
 * on the stored MessageShort row. Three public entry points (the pending batch, a single id, an id
 * list) each pass rows to the private per-row sender and count how many it reports as sent. That
 * sender checks the row, reads the "duanxin" configuration object, builds a SendMessageDTO and
 * calls the platform. It then saves the row with the success status and the returned send id, or
 * with the fail status. Rows already marked success are skipped, so they are not resent.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.dto.SendMessageDTO;
import com.drarara.thirdpart.dto.SendMessageDataDTO;
import com.drarara.thirdpart.entity.MessageShort;
import com.drarara.thirdpart.mapper.MessageShortMapper;
import com.drarara.thirdpart.service.IMessageShortService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.drarara.thirdpart.utils.SendPlatFromMessageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springframework.stereotype.Service;

@Service
public class MessageShortServiceImpl extends BasicServiceImpl<MessageShortMapper, MessageShort> implements IMessageShortService {

	private static final Logger log = LoggerFactory.getLogger(MessageShortServiceImpl.class);

	@Override
	public int sendMessage() {
		// The query adds a raw row-number clause (rownum below 500) to cap the batch.
		// AtomicInteger is used because the forEach lambda cannot reassign a local int.
		AtomicInteger successCount = new AtomicInteger();
		//查询一次最多发送500条消息
		List<MessageShort> list = this.list(Wrappers.<MessageShort>lambdaQuery()
			.eq(MessageShort::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT).apply("rownum < {0}", 500));
		if(list == null||list.isEmpty()){
			return successCount.get();
		}
		list.forEach(entity->{
			// The private overload returns false for skipped, invalid or failed rows, so the count
			// covers only rows the platform accepted.
			boolean b = sendMessage(entity);
			if(b){
				successCount.getAndIncrement();
			}
		});
		return successCount.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		// A null id returns false without a database lookup.
		if(id == null){
			return false;
		}
		// getById can yield null for an unknown id, and the private overload then returns false.
		MessageShort one = this.getById(id);
		return sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger successCount = new AtomicInteger();
		if(idList == null||idList.isEmpty()){
			return successCount.get();
		}
		// Ids with no matching row are simply absent from the list, so they add nothing to the
		// count.
		List<MessageShort> list = this.listByIds(idList);
		if(list == null||list.isEmpty()){
			return successCount.get();
		}
		list.forEach(message->{
			boolean b = sendMessage(message);
			if(b){
				successCount.getAndIncrement();
			}
		});
		return successCount.get();
	}

	private boolean sendMessage(MessageShort message) {
		// Rows without an id are rejected before anything is read or saved.
		if(message == null || message.getId() == null){
			return false;
		}
		//已经发送则不再发送
		if(StrUtil.equals(message.getSendStatus(),ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)){
			// An already-sent row returns false, so it adds nothing to the success count.
			return false;
		}
		//获取参数
		String title = message.getTitle();//标题
		String content = message.getContent();//短信内容
		String personNo = message.getPersonNo();
		String mobileUrl = message.getMobileUrl();
		// The transformed URL, built with personNo, is the value that is logged and sent.
		mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl, personNo);
		//title,content,personNo必填
		if(StrUtil.hasBlank(title,content,personNo)){
			log.error("title={},content={},personNo={},mobileUrl={}",title,content,personNo,mobileUrl);
			// A row missing title, content or personNo is saved with the fail status, unlike the
			// configuration failures below.
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(message);
			return false;
		}

		//获取发送配置
		JSONObject dunxin = MessageConfigUtils.getJsonObjectByCode("duanxin");
		// A missing configuration returns false and leaves the row's status untouched.
		if(dunxin == null){
			log.error("请检查第三方服务的短信消息配置是否开启");
			return false;
		}
		String poaServerUrl = dunxin.getStr("poa_server_url");
		String clientId = dunxin.getStr("poa_client_id");
		String clientSecret = dunxin.getStr("poa_client_secret");
		String messageAppId = dunxin.getStr("message_app_id");
		String scope = dunxin.getStr("scope");
		String messageTypeCode = dunxin.getStr("message_type_code");
		String paramVariable = dunxin.getStr("param_variable");
		String sendTypes = dunxin.getStr("send_types");
		// All eight configuration values must be non-blank; otherwise the row is left unchanged
		// and false is returned.
		if(StrUtil.hasBlank(poaServerUrl,clientId,clientSecret,messageAppId,scope,messageTypeCode,sendTypes,paramVariable)){
			log.error("poaServerUrl={}, clientId={}, clientSecret={}, messageAppId={},scope={},messageTypeCode={},sendTypes={},paramVariable={}",
				poaServerUrl,clientId,StrUtil.isBlank(clientSecret) ? clientSecret : "******",messageAppId,scope,messageTypeCode,sendTypes,paramVariable);
			log.error("请检查第三方服务的短信消息配置");
			return false;
		}

		//组装消息
		SendMessageDTO sendMessageDTO = new SendMessageDTO();
		sendMessageDTO.setAppId(messageAppId);
		sendMessageDTO.setMessageTypeCode(messageTypeCode);
		sendMessageDTO.setToPersons(personNo);
		// send_types is a comma list, e.g. "a,b" becomes ["a","b"].
		sendMessageDTO.setSendType(sendTypes.split(","));
		SendMessageDataDTO sendMessageDataDTO = new SendMessageDataDTO();

		//参数设置
		sendMessageDataDTO.setTitle(title);
		sendMessageDataDTO.setMobileUrl(mobileUrl);
		//参数设置
		Map<String,String> map = new HashMap<>();
		// The content is keyed by the configured variable name, e.g. param_variable "msg" gives
		// {"msg": content}.
		map.put(paramVariable,content);
		sendMessageDataDTO.setParamValueJson(map);
		sendMessageDTO.setData(sendMessageDataDTO);
		// Only a non-blank send id counts as success.
		String sendId = SendPlatFromMessageUtils.getSendIdBySendMessage(poaServerUrl, clientId, clientSecret, scope, sendMessageDTO);
		if(StrUtil.isNotBlank(sendId)){
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
			message.setRemark("短信发送的消息id=" + sendId);
			this.updateById(message);
			return true;
		}
		// A blank send id saves the row as failed.
		message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
		this.updateById(message);
		return false;
	}

}
