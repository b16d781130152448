/*
 * Static helpers that send WeChat Work application messages to a user. Each call looks up the
 * WxCpService registered for the given agentId through WxCpConfiguration, wraps it in a fresh
 * message service, builds either a text card or a plain text message addressed from that same
 * agentId, and returns the send result. API errors surface as WxErrorException rather than being
 * caught here.
 */
package com.drarara.wechat.cp.utils;

import com.drarara.wechat.cp.config.WxCpConfiguration;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpMessageService;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpMessageServiceImpl;
import me.chanjar.weixin.cp.bean.message.WxCpMessage;
import me.chanjar.weixin.cp.bean.message.WxCpMessageSendResult;
import me.chanjar.weixin.cp.bean.messagebuilder.TextBuilder;
import me.chanjar.weixin.cp.bean.messagebuilder.TextCardBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeChatCpTemplateMessageUtils {
	private static final Logger log = LoggerFactory.getLogger(WeChatCpTemplateMessageUtils.class);

	/**
	 * 消息通知
	 * @param agentId 应用id
	 * @param toUser 接受信息人的账号
	 * @param title 消息标题
	 * @param mobileUrl 移动端跳转页
	 * @param content 消息内容
	 * @return 发送结果
	 * @throws WxErrorException 发送失败
	 */
	public static WxCpMessageSendResult sendTestCardMessage(Integer agentId,String toUser, String title,String mobileUrl,String content) throws WxErrorException {
		// The same agentId both selects the service and is written into the message, so they must
		// refer to one application.
		WxCpService cpService = WxCpConfiguration.getCpService(agentId);
		WxCpMessageService wxCpMessageService = new WxCpMessageServiceImpl(cpService);
		// A text card shows title and description, links to mobileUrl, and labels its button with
		// the fixed text "详情".
		WxCpMessage message = WxCpMessage.<TextCardBuilder>TEXTCARD().agentId(agentId).toUser(toUser).title(title).url(mobileUrl).description(content).btnTxt("详情").build();
		return wxCpMessageService.send(message);
	}


	public static WxCpMessageSendResult sendTextMessage(Integer agentId,String toUser, String content) throws WxErrorException {
		WxCpService cpService = WxCpConfiguration.getCpService(agentId);
		WxCpMessageService wxCpMessageService = new WxCpMessageServiceImpl(cpService);
		// Plain text variant: no title, link or button, only the content string.
		WxCpMessage message = WxCpMessage.<TextBuilder>TEXT().agentId(agentId).toUser(toUser).content(content).build();
		return wxCpMessageService.send(message);
	}

}
