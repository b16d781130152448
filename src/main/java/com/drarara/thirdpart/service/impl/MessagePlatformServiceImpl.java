/*
 * Lists portal messages page by page and pushes stored messages to the v6 portal's message API,
 * recording the outcome on each row. The three public send entry points (a pending batch, one id,
 * a list of ids) load rows and pass each one to the private sendMessage(MessagePlatform). That
 * method validates the row, reads the portal connection settings from the "platform_v6" message
 * config, builds a SendMessageDTO and stores the resulting status. The entry points count or
 * report only sends that returned a portal send id.
 */
package com.drarara.thirdpart.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.drarara.thirdpart.constant.ConstantMessage;
import com.drarara.thirdpart.dto.SendMessageDTO;
import com.drarara.thirdpart.dto.SendMessageDataDTO;
import com.drarara.thirdpart.entity.MessagePlatform;
import com.drarara.thirdpart.mapper.MessagePlatformMapper;
import com.drarara.thirdpart.service.IMessagePlatformService;
import com.drarara.thirdpart.utils.MessageConfigUtils;
import com.drarara.thirdpart.utils.MessageUrlRsaUtil;
import com.drarara.thirdpart.utils.SendPlatFromMessageUtils;
import com.drarara.thirdpart.vo.MessagePlatformVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.mp.basic.BasicServiceImpl;
import org.springblade.system.cache.DictCache;
import org.springframework.stereotype.Service;

/**
 * 门户消息
 *
 */
@Service
public class MessagePlatformServiceImpl extends BasicServiceImpl<MessagePlatformMapper, MessagePlatform> implements IMessagePlatformService {

	private static final Logger log = LoggerFactory.getLogger(MessagePlatformServiceImpl.class);

    @Override
    public IPage<MessagePlatformVO> selectMessagePlatformPage(IPage<MessagePlatformVO> page, MessagePlatformVO messagePlatformVO) {
		// Wraps the keyword in % for a LIKE match; unlike personNo it is not trimmed, and the
		// caller's VO is modified in place.
		if (StrUtil.isNotBlank(messagePlatformVO.getQueryKey())) {
			messagePlatformVO.setQueryKey('%' + messagePlatformVO.getQueryKey() + '%');
		}
		if (StrUtil.isNotBlank(messagePlatformVO.getPersonNo())) {
			// A person number of " 2021 " becomes "%2021%".
			messagePlatformVO.setPersonNo('%' + messagePlatformVO.getPersonNo().trim() + '%');
		}
        List<MessagePlatformVO> vos = baseMapper.selectMessagePlatformPage(page, messagePlatformVO);
		if (vos != null && !vos.isEmpty()) {
			vos.forEach(entity -> {
				// Rows with a blank status keep a null status name; the others get the label from
				// the thirdpart_message_send_status dictionary.
				if (StrUtil.isNotBlank(entity.getSendStatus())) {
					entity.setSendStatusName(DictCache.getValue("thirdpart_message_send_status", entity.getSendStatus()));
				}
			});
		}
        return page.setRecords(vos);
    }

	@Override
	public int sendMessage() {
		// An AtomicInteger is used because the forEach lambda cannot reassign a local int; it
		// counts successful sends only.
		AtomicInteger i = new AtomicInteger();
		// The rownum condition limits each batch to 499 pending rows, so a larger backlog takes
		// repeated calls.
		List<MessagePlatform> list = this.list(
				//只获取待发送的
				Wrappers.<MessagePlatform>lambdaQuery()
				.eq(MessagePlatform::getSendStatus, ConstantMessage.MESSAGE_SEND_STATUS_WAIT)
				.apply("rownum < {0}", 500)
		);
		if (list != null && !list.isEmpty()) {
			list.forEach(entity -> {
				boolean b = this.sendMessage(entity);
				if (b) {
					i.getAndIncrement();
				}
			});
		}
		return i.get();
	}

	@Override
	public boolean sendMessage(Long id) {
		if (id == null) {
			return false;
		}

		// A missing row yields null here, which the private sendMessage rejects by returning
		// false.
		MessagePlatform one = this.getById(id);
		return this.sendMessage(one);
	}

	@Override
	public int sendMessage(List<Long> idList) {
		AtomicInteger i = new AtomicInteger();
		if (idList == null || idList.isEmpty()) {
			return i.get();
		}

		// Ids with no matching row are simply absent from the result, so the count can be lower
		// than the list size.
		List<MessagePlatform> list = this.listByIds(idList);
		if (list != null && !list.isEmpty()) {
			list.forEach(entity -> {
				boolean b = this.sendMessage(entity);
				if (b) {
					i.getAndIncrement();
				}
			});
		}
		return i.get();
	}

	/**
	 * After a send attempt the status is "1" (sent) or "2" (failed). A row with a blank title,
	 * content or person number is marked "2"; other early returns leave it unchanged, so a
	 * pending row stays "0" and is retried by every batch.

	 */
	private boolean sendMessage(MessagePlatform message) {
		// Rows without an id cannot be updated, so they are rejected before any status is written.
		if (message == null || message.getId() == null) {
			return false;
		}

		//已处理的消息
		if (StrUtil.equals(message.getSendStatus(), ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS)) {
			// Rows already marked successful are skipped and not counted again, so calling a send
			// method for them does not reach the portal a second time.
			return false;
		}

		// Both URLs are transcoded with the person number before validation, so the error log
		// below shows the transcoded forms.
		String title = message.getTitle();
		String content = message.getContent();
		String personNo = message.getPersonNo();
		String mobileUrl = message.getMobileUrl();
		String url = message.getUrl();

		//pc
		url = MessageUrlRsaUtil.transcodingPc(url, personNo);
		//H5
		mobileUrl = MessageUrlRsaUtil.transcoding(mobileUrl, personNo);

		if (StrUtil.hasBlank(title, content, personNo)) {
			log.error("title={},content={},personNo={},mobileUrl={},url={}", title, content, personNo, mobileUrl, url);
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(message);
			return false;
		}

		//门户v6的消息配置
		JSONObject platformConfig = MessageConfigUtils.getJsonObjectByCode("platform_v6");
		// Unlike the blank-field check above, configuration failures here and below leave the
		// row's status untouched.
		if (platformConfig == null) {
			log.error("请检查第三方服务的v6门户的消息配置是否开启");
			return false;
		}
		//门户的服务地址
		String poaServerUrl = platformConfig.getStr("poa_server_url");
		String clientId = platformConfig.getStr("poa_client_id");
		String clientSecret = platformConfig.getStr("poa_client_secret");
		//消息应用的appId
		String messageAppId = platformConfig.getStr("message_app_id");
		//权限名
		String scope = platformConfig.getStr("scope");
		//消息分类编码
		String messageTypeCode = platformConfig.getStr("message_type_code");
		//需要替换的参数变量名
		String paramVariable = platformConfig.getStr("param_variable");
		//发送方式，逗号分隔
		String sendTypes = platformConfig.getStr("send_types");


		if (StrUtil.hasBlank(poaServerUrl, clientId, clientSecret, messageAppId, scope, messageTypeCode, sendTypes, paramVariable)) {
			// The secret is printed as ****** unless it is blank, so the log shows only whether it
			// was set.
			log.error("poaServerUrl={}, clientId={}, clientSecret={}, messageAppId={},scope={},messageTypeCode={},sendTypes={},paramVariable={}", poaServerUrl, clientId, StrUtil.isBlank(clientSecret) ? clientSecret : "******", messageAppId, scope, messageTypeCode, sendTypes, paramVariable);
			log.error("请检查第三方服务的v6门户的消息配置");
			return false;
		}

		SendMessageDTO sendMessageDTO = new SendMessageDTO();
		sendMessageDTO.setAppId(messageAppId);
		sendMessageDTO.setMessageTypeCode(messageTypeCode);
		sendMessageDTO.setToPersons(personNo);
		// send_types is comma-separated, e.g. "a,b" becomes the array ["a","b"].
		sendMessageDTO.setSendType(sendTypes.split(","));

		SendMessageDataDTO sendMessageDataDTO = new SendMessageDataDTO();

		sendMessageDataDTO.setTitle(title);
		sendMessageDataDTO.setMobileUrl(mobileUrl);
		sendMessageDataDTO.setUrl(url);
		Map<String, String> map = new HashMap<>();
		// The message content fills the single template variable named by param_variable, e.g.
		// {"content": <message content>} when that setting is "content".
		map.put(paramVariable, content);
		sendMessageDataDTO.setParamValueJson(map);

		sendMessageDTO.setData(sendMessageDataDTO);

		// Success depends only on getting a non-blank send id back, and that id is written into
		// the remark.
		String sendId = SendPlatFromMessageUtils.getSendIdBySendMessage(poaServerUrl, clientId, clientSecret, scope, sendMessageDTO);

		//获取返回值才设置已处理
		if (StrUtil.isNotBlank(sendId)) {
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_SUCCESS);
			message.setRemark("门户发送的消息id=" + sendId);
			this.updateById(message);
			return true;
		} else {
			// A failed send is stored with the fail status and an unchanged remark, and the method
			// returns false.
			message.setSendStatus(ConstantMessage.MESSAGE_SEND_STATUS_FAIL);
			this.updateById(message);
		}
		return false;
	}

}
